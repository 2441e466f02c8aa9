/*
 * Carves small lakes into the surface of a single chunk in an overworld whose sea level sits at
 * the bottom of the world. place picks a lake size, either at random when placing into a live
 * Level or from the per-world plan in IslandLakeSites during generation. It then reads the surface
 * height of every column and tries up to 30 lake centers. For each center, basinDepth draws a
 * wobbly, rotated ellipse and turns it into a per-column water depth grid. placeBasin checks the
 * whole basin against the terrain before it writes any block, so a rejected attempt leaves the
 * chunk unchanged.
 */
package ua.torberia.companion;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

final class IslandLakeFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Blocks in this tag count as lake-bed ground only when placing into a live level; see
     * naturalGround.
     */
    private static final TagKey<Block> LAKE_ORES = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("torberia", "lake_ores"));

    IslandLakeFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(
            final FeaturePlaceContext<NoneFeatureConfiguration> context
    ) {
        final WorldGenLevel level = context.level();
        // Lakes are placed only in the overworld and only when sea level equals the minimum build
        // height; any other world gets none.
        if (level.getLevel().dimension() != Level.OVERWORLD
                || context.chunkGenerator().getSeaLevel() != level.getMinBuildHeight()) {
            return false;
        }
        final var chunk = new ChunkPos(context.origin());
        // live is true when the level is itself a Level. It switches the size source, the
        // heightmap, the block update flags and how strictly column contents are checked.
        final boolean live = level instanceof Level;
        final RandomSource random = context.random();
        // Live placement takes a size of 1 to 3. During generation the size comes from the island
        // plan, where 0 means this chunk was not chosen.
        final int size = live
                ? 1 + random.nextInt(3)
                : IslandLakeSites.sizeAt(level.getLevel(), chunk);
        if (size == 0) return false;
        final var heightmap = live
                ? Heightmap.Types.MOTION_BLOCKING_NO_LEAVES
                : Heightmap.Types.WORLD_SURFACE_WG;
        final var terrain = level.getChunk(chunk.x, chunk.z);
        // Surface height of each of the 16x16 columns in chunk-local coordinates, read once and
        // shared by every attempt.
        final int[][] ground = new int[16][16];
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                ground[x][z] = terrain.getHeight(heightmap, x, z);
            }
        }
        // Each block of ten attempts drops one size tier, never below 1. For size 3, attempts 0-9
        // use tier 3, 10-19 use tier 2 and 20-29 use tier 1.
        for (int attempt = 0; attempt < 30; attempt++) {
            final int tier = Math.max(1, size - attempt / 10);
            // Bigger tiers get a wider margin so their outline can stay off the chunk edge. Tier 3
            // centers land only on 7 or 8, tier 2 on 6 to 9, and tier 1 on 5 to 10.
            final int margin = tier == 3 ? 7 : tier == 2 ? 6 : 5;
            final int centerX = margin + random.nextInt(16 - margin * 2);
            final int centerZ = margin + random.nextInt(16 - margin * 2);
            // Columns whose surface is below 16 are not used as centers.
            if (ground[centerX][centerZ] < 16) continue;

            final int[][] basin = basinDepth(centerX, centerZ, tier, random);
            // A null basin touched the chunk edge, so another center is tried.
            if (basin == null) continue;
            if (placeBasin(
                    level, chunk, ground, basin, centerX, centerZ, live, random
            )) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a 16x16 chunk-local grid where 0 is dry and 1 to 4 is the water depth, or null when
     * the outline reaches the outermost ring of the chunk. The outline is an ellipse with
     * tier-dependent radii, rotated by a random angle, with its shoreline pushed in and out by a
     * three-lobed and a five-lobed wave.
     */
    private static int[][] basinDepth(
            final int centerX,
            final int centerZ,
            final int tier,
            final RandomSource random
    ) {
        final double radiusX = (tier == 1 ? 3.0 : tier == 2 ? 5.3 : 5.8)
                + random.nextDouble() * 0.9;
        final double radiusZ = (tier == 1 ? 2.6 : tier == 2 ? 3.0 : 4.7)
                + random.nextDouble() * 0.8;
        final double angle = random.nextDouble() * Math.PI * 2.0;
        final double sin = Math.sin(angle);
        final double cos = Math.cos(angle);
        final double inletPhase = random.nextDouble() * Math.PI * 2.0;
        final double covePhase = random.nextDouble() * Math.PI * 2.0;
        final boolean[][] open = new boolean[16][16];
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                final double dx = x - centerX;
                final double dz = z - centerZ;
                // Rotates the offset into the ellipse frame and divides by the radii, so the
                // unwobbled ellipse becomes the unit circle.
                final double localX = (cos * dx + sin * dz) / radiusX;
                final double localZ = (cos * dz - sin * dx) / radiusZ;
                final double theta = Math.atan2(localZ, localX);
                // The shore radius varies between 0.65 and 1.35 around the circle. The center cell
                // always lies inside, since its local distance is 0.
                final double shore = 1.0
                        + 0.22 * Math.sin(theta * 3.0 + inletPhase)
                        + 0.13 * Math.cos(theta * 5.0 + covePhase);
                if (localX * localX + localZ * localZ < shore * shore) {
                    // Rejecting any outline on the chunk border keeps every water cell within
                    // 1..14. The neighbour lookups at x±1 and z±1 below and in placeBasin rely on
                    // this.
                    if (x == 0 || x == 15 || z == 0 || z == 15) return null;
                    open[x][z] = true;
                }
            }
        }
        // Keep only the part of the outline connected to the center.
        final boolean[][] reachable = new boolean[16][16];
        final ArrayDeque<Integer> pending = new ArrayDeque<>();
        reachable[centerX][centerZ] = true;
        // Cells are packed as x*16+z; both coordinates are under 16, so cell/16 and cell%16
        // recover them.
        pending.add(centerX * 16 + centerZ);
        while (!pending.isEmpty()) {
            final int cell = pending.removeFirst();
            final int x = cell / 16;
            final int z = cell % 16;
            for (final Direction direction : Direction.Plane.HORIZONTAL) {
                final int nextX = x + direction.getStepX();
                final int nextZ = z + direction.getStepZ();
                // Neighbour indices stay in range because reachable cells are open cells, which
                // are never on the border.
                if (!open[nextX][nextZ] || reachable[nextX][nextZ]) continue;
                reachable[nextX][nextZ] = true;
                pending.add(nextX * 16 + nextZ);
            }
        }

        // Depth is the Manhattan distance to the nearest dry cell, capped at 4.
        final int[][] depth = new int[16][16];
        for (int x = 1; x < 15; x++) {
            for (int z = 1; z < 15; z++) {
                if (!reachable[x][z]) continue;
                // Starts at the cap of 4 and scans offsets up to 3 per axis. A cell next to a dry
                // cell gets depth 1, one whose nearest dry cell is two steps away gets 2, and one
                // with no dry cell within 3 steps keeps 4.
                int shore = 4;
                for (int dx = -3; dx <= 3; dx++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        final int distance = Math.abs(dx) + Math.abs(dz);
                        // Offsets that leave the grid count as dry. The bounds tests come before
                        // the array read, since a cell at x=1 with dx=-3 would index -2.
                        if (distance < shore
                                && (x + dx < 0 || x + dx > 15 || z + dz < 0
                                || z + dz > 15
                                || !reachable[x + dx][z + dz])) {
                            shore = distance;
                        }
                    }
                }
                depth[x][z] = shore;
            }
        }
        return depth;
    }

    /**
     * Checks the whole basin against the world in a first pass, returning false on the first
     * problem. A second pass then clears land above the water line, fills water and plants kelp.
     * Because nothing is written until every check passes, a false result leaves no partial lake.
     */
    private static boolean placeBasin(
            final WorldGenLevel level,
            final ChunkPos chunk,
            final int[][] ground,
            final int[][] depth,
            final int centerX,
            final int centerZ,
            final boolean live,
            final RandomSource random
    ) {
        // The water line is the lowest surface among dry cells bordering water, so no shore cell
        // sits below the water; shoreY is the highest such surface.
        int waterY = Integer.MAX_VALUE;
        int shoreY = Integer.MIN_VALUE;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                if (depth[x][z] != 0 || !hasWaterNeighbor(depth, x, z)) continue;
                waterY = Math.min(waterY, ground[x][z]);
                shoreY = Math.max(shoreY, ground[x][z]);
            }
        }
        // Rejects shores below 16 or shores uneven by more than 4 blocks; for example, a shore
        // ranging from 70 to 75 fails.
        if (waterY < 16 || shoreY - waterY > 4) return false;
        for (int x = 1; x < 15; x++) {
            for (int z = 1; z < 15; z++) {
                final int deepness = depth[x][z];
                if (deepness == 0) continue;
                // Each water column is deepness blocks tall with its top at waterY, so floorY is
                // the solid block under the lowest water block. Depth 3 with waterY 70 puts water
                // at 68..70 over a floor at 67.
                final int floorY = waterY - deepness;
                // The surface may not sit below the floor, nor more than 4 blocks above the water
                // line, which bounds how much land gets cleared.
                if (ground[x][z] < floorY || ground[x][z] > waterY + 4) {
                    return false;
                }
                final var floor = chunk.getBlockAt(x, floorY, z);
                if (!solidNaturalGround(level, floor, live)
                        || !solidNaturalGround(level, floor.below(), live)) {
                    return false;
                }
                // In live mode the column is checked up to the water line even where the surface
                // is lower, and any gap must hold only air or ground cover. During generation only
                // the blocks up to the surface are checked, and each must be natural ground.
                final int topY = live
                        ? Math.max(ground[x][z], waterY)
                        : ground[x][z];
                for (int y = floorY + 1; y <= topY; y++) {
                    final var existing = level.getBlockState(
                            chunk.getBlockAt(x, y, z)
                    );
                    if (naturalGround(existing, live)) continue;
                    if (!live || !existing.isAir() && !groundCover(existing)) {
                        return false;
                    }
                }
                // In live mode the block just above the surface must be air, leaves or ground
                // cover.
                if (live) {
                    final var cover = level.getBlockState(
                            chunk.getBlockAt(x, ground[x][z] + 1, z)
                    );
                    if (!cover.isAir()
                            && !cover.is(BlockTags.LEAVES)
                            && !groundCover(cover)) {
                        return false;
                    }
                }
                // Wherever a water cell borders a dry cell, that dry column must be solid natural
                // ground from floor level up to the water line, forming the bank that walls the
                // water in.
                for (final Direction direction : Direction.Plane.HORIZONTAL) {
                    if (depth[x + direction.getStepX()][z + direction.getStepZ()] != 0) {
                        continue;
                    }
                    final var bank = floor.relative(direction);
                    for (int offset = 0; offset <= depth[x][z]; offset++) {
                        if (!solidNaturalGround(level, bank.above(offset), live)) {
                            return false;
                        }
                    }
                }
            }
        }

        // Live placement uses full block updates; generation writes with client updates only.
        final int updateFlags = live ? Block.UPDATE_ALL : Block.UPDATE_CLIENTS;
        final var kelp = Blocks.KELP.defaultBlockState();
        for (int x = 1; x < 15; x++) {
            for (int z = 1; z < 15; z++) {
                final int deepness = depth[x][z];
                if (deepness == 0) continue;
                // Clears from just above the water line up to the surface; nothing is cleared
                // where the surface is at or below waterY.
                for (int y = waterY + 1; y <= ground[x][z]; y++) {
                    level.setBlock(
                            chunk.getBlockAt(x, y, z),
                            Blocks.AIR.defaultBlockState(),
                            updateFlags
                    );
                }
                // Fills exactly deepness blocks, from waterY down to floorY+1.
                for (int y = waterY; y > waterY - deepness; y--) {
                    level.setBlock(
                            chunk.getBlockAt(x, y, z),
                            Blocks.WATER.defaultBlockState(),
                            updateFlags
                    );
                }
                // Kelp goes on the lowest water block of columns at least 2 deep. The center
                // column always gets it, other columns get it with a 1 in 8 chance, and only where
                // kelp can survive.
                if (deepness >= 2
                        && (x == centerX && z == centerZ || random.nextInt(8) == 0)) {
                    final var root = chunk.getBlockAt(
                            x, waterY - deepness + 1, z
                    );
                    if (kelp.canSurvive(level, root)) {
                        level.setBlock(root, kelp, updateFlags);
                    }
                }
            }
        }
        return true;
    }

    /**
     * True when any in-grid horizontal neighbour has nonzero depth; the bounds tests make it
     * usable on border cells.
     */
    private static boolean hasWaterNeighbor(
            final int[][] depth,
            final int x,
            final int z
    ) {
        return x > 0 && depth[x - 1][z] != 0
                || x < 15 && depth[x + 1][z] != 0
                || z > 0 && depth[x][z - 1] != 0
                || z < 15 && depth[x][z + 1] != 0;
    }

    private static boolean solidNaturalGround(
            final WorldGenLevel level,
            final BlockPos pos,
            final boolean live
    ) {
        final var state = level.getBlockState(pos);
        // Requires natural ground whose collision shape is a full block.
        if (!naturalGround(state, live)
                || !state.isCollisionShapeFullBlock(level, pos)) return false;
        if (!(state.getBlock() instanceof FallingBlock)) return true;
        // Falling blocks only count if the column below them ends on a full block.
        var support = pos.below();
        // Skips down through a whole stack of falling blocks, such as sand on gravel, and tests
        // the first non-falling block below.
        while (level.getBlockState(support).getBlock() instanceof FallingBlock) {
            support = support.below();
        }
        return level.getBlockState(support)
                .isCollisionShapeFullBlock(level, support);
    }

    /**
     * Accepted terrain materials. The ore tag applies only when live, so during generation an ore
     * anywhere in the checked column rejects the basin.
     */
    private static boolean naturalGround(
            final BlockState state,
            final boolean live
    ) {
        return state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.DIRT)
                || state.is(BlockTags.SAND)
                || state.is(BlockTags.TERRACOTTA)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.SNOW_BLOCK)
                || state.is(Blocks.SANDSTONE)
                || state.is(Blocks.RED_SANDSTONE)
                || state.is(Blocks.CALCITE)
                || (live && state.is(LAKE_ORES));
    }

    /**
     * Plants and snow layers that live placement tolerates inside the checked column and on top of
     * the surface.
     */
    private static boolean groundCover(final BlockState state) {
        return state.is(BlockTags.FLOWERS)
                || state.is(Blocks.SHORT_GRASS)
                || state.is(Blocks.TALL_GRASS)
                || state.is(Blocks.FERN)
                || state.is(Blocks.LARGE_FERN)
                || state.is(Blocks.SNOW);
    }
}
