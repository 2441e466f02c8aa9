// Stand-in for Minecraft's world generation feature: places itself at a position with a configuration.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public abstract class Feature<C> {
    /**
     * The codec is dropped here, whereas Minecraft's Feature keeps it for its configured features.
     */
    public Feature(Codec<C> codec) {}

    public abstract boolean place(FeaturePlaceContext<C> context);

    public boolean place(C config, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return place(new FeaturePlaceContext<>(level, generator, random, origin, config));
    }
}
