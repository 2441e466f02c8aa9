// Stand-in for Minecraft's noise router: the final density.
package net.minecraft.world.level.levelgen;

public record NoiseRouter(DensityFunction finalDensity) {
}
