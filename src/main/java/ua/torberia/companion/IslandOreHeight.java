/*
 * Placement modifier that moves an ore placement to a height inside the solid body of a floating
 * island column. It finds the first solid block at or below the ocean-floor heightmap, walks down
 * to the island's underside, and trims a few blocks off each face. It then returns the single
 * position at the sampled percent of the way up what remains. Columns thinner than 8 blocks, and
 * worlds other than an overworld with sea level at the minimum build height, yield no position.
 */
package ua.torberia.companion;

import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

final class IslandOreHeight extends PlacementModifier {
    /**
     * Serialised as a single percent field whose provider is limited to 0 to 100.
     */
    static final MapCodec<IslandOreHeight> CODEC =
            IntProvider.codec(0, 100).fieldOf("percent").xmap(
                    IslandOreHeight::new,
                    height -> height.percent
            );

    private final IntProvider percent;

    private IslandOreHeight(final IntProvider percent) {
        this.percent = percent;
    }

    @Override
    public Stream<BlockPos> getPositions(
            final PlacementContext context,
            final RandomSource random,
            final BlockPos origin
    ) {
        final WorldGenLevel level = context.getLevel();
        if (level.getLevel().dimension() != Level.OVERWORLD
                || context.generator().getSeaLevel() != level.getMinBuildHeight()) {
            return Stream.empty();
        }
        final boolean live = level instanceof Level;
        final var chunk = level.getChunk(origin);
        final var heightmap = live
                ? Heightmap.Types.OCEAN_FLOOR
                : Heightmap.Types.OCEAN_FLOOR_WG;
        int top = chunk.getHeight(
                heightmap, origin.getX() & 15, origin.getZ() & 15
        );
        final int minimum = level.getMinBuildHeight();
        final var probe = origin.mutable();
        while (top >= minimum && !solid(chunk, probe.setY(top), live)) top--;
        if (top - minimum < 8) return Stream.empty();
        // Walk down to the island's underside, tolerating gaps under 12 blocks.
        int floor = top;
        // floor tracks the lowest solid block found. The walk stops once 12 blocks below it have
        // passed without solid ground, so shorter gaps count as part of the island.
        for (int y = top - 1; y >= minimum; y--) {
            if (solid(chunk, probe.setY(y), live)) {
                floor = y;
            } else if (floor - y >= 12) {
                break;
            }
        }
        final int thickness = top - floor;
        if (thickness < 8) return Stream.empty();
        // Trims up to 4 blocks off the bottom and 3 off the top, or a quarter of the thickness
        // when that is smaller. With top 80 and floor 60, thickness is 20, bottom is 64 and
        // topLimit is 77; a percent of 50 gives round(6.5) = 7, so y is 71.
        final int bottom = floor + Math.min(4, thickness / 4);
        final int topLimit = top - Math.min(3, thickness / 4);
        final int through = Math.round(
                (topLimit - bottom) * percent.sample(random) / 100.0F
        );
        return Stream.of(origin.atY(bottom + through));
    }

    private static boolean solid(
            final ChunkAccess chunk,
            final BlockPos position,
            final boolean live
    ) {
        final var state = chunk.getBlockState(position);
        // Counts blocks the ocean-floor heightmap treats as opaque; in live mode, leaves and logs
        // never count as island.
        return Heightmap.Types.OCEAN_FLOOR.isOpaque().test(state)
                && (!live || !state.is(BlockTags.LEAVES)
                && !state.is(BlockTags.LOGS));
    }

    @Override
    public PlacementModifierType<?> type() {
        return Companion.ISLAND_ORE_HEIGHT.get();
    }
}
