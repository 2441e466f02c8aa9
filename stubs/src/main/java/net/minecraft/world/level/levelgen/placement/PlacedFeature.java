// Stand-in for Minecraft's placed feature: a feature and the modifiers that choose where it goes.
package net.minecraft.world.level.levelgen.placement;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public record PlacedFeature(Feature<NoneFeatureConfiguration> feature, List<PlacementModifier> placement) {
    public boolean placeWithBiomeCheck(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // This context carries no feature, unlike Minecraft's, which passes this placed feature so
        // that a biome filter can check it.
        PlacementContext context = new PlacementContext(level, generator);
        Stream<BlockPos> positions = Stream.of(origin);
        for (PlacementModifier modifier : placement) {
            positions = positions.flatMap(pos -> modifier.getPositions(context, random, pos));
        }
        boolean[] placed = {false};
        positions.forEach(pos -> placed[0] |= feature.place(NoneFeatureConfiguration.INSTANCE, level, generator, random, pos));
        return placed[0];
    }
}
