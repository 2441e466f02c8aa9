// Stand-in for Minecraft's noise generator settings.
package net.minecraft.world.level.levelgen;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, int seaLevel) {
}
