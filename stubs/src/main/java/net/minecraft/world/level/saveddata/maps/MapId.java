// Stand-in for Minecraft's map id component.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
}
