// Stand-in for Minecraft's noise generator: stone where density > 0, the top three solid blocks grass over dirt.
package net.minecraft.world.level.levelgen;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;
    private final DensityFunction density;
    private final BiConsumer<WorldGenLevel, ChunkAccess> decoration;

    public NoiseBasedChunkGenerator(NoiseGeneratorSettings settings, DensityFunction density,
            BiConsumer<WorldGenLevel, ChunkAccess> decoration) {
        this.settings = new Holder<>(settings);
        this.density = density;
        this.decoration = decoration;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }

    public DensityFunction density() { return density; }

    @Override
    public int getSeaLevel() { return settings.value().seaLevel(); }

    public void fillFromNoise(ChunkAccess chunk) {
        NoiseSettings noise = settings.value().noiseSettings();
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            int worldX = chunk.getPos().getMinBlockX() + x, worldZ = chunk.getPos().getMinBlockZ() + z;
            int depth = -1;
            for (int y = noise.minY() + noise.height() - 1; y >= noise.minY(); y--) {
                if (density.compute(new DensityFunction.SinglePointContext(worldX, y, worldZ)) > 0) {
                    depth++;
                    // Grass and dirt are laid in this pass, and air below sea level is never
                    // filled with water; Minecraft's fillFromNoise places only stone and fluid,
                    // and leaves the surface to buildSurface.
                    BlockState state = depth == 0 ? Blocks.GRASS_BLOCK.defaultBlockState()
                            : depth < 3 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState();
                    chunk.setBlockState(new BlockPos(worldX, y, worldZ), state);
                } else {
                    depth = -1;
                }
            }
        }
    }

    public void applyBiomeDecoration(WorldGenLevel region, ChunkAccess chunk) {
        if (decoration != null) decoration.accept(region, chunk);
    }
}
