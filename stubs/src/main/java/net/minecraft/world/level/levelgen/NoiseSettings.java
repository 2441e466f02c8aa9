// Stand-in for Minecraft's noise settings: build range.
package net.minecraft.world.level.levelgen;

public record NoiseSettings(int minY, int height) {
}
