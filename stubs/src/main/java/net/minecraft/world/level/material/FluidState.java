// Stand-in for Minecraft's fluid state: empty or water.
package net.minecraft.world.level.material;

public record FluidState(boolean water) {
    public boolean isEmpty() { return !water; }
}
