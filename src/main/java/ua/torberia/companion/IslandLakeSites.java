/*
 * Decides, per world, which land chunks get a lake and of which size, for IslandLakeFeature during
 * generation. Land is estimated per chunk from the noise router's final density, and connected
 * land chunks are flood-filled into an island. plan then scores the island's chunks, marks up to
 * three of them with sizes, and marks the rest with 0. Islands of more than 8192 chunks are
 * planned per 64x64-chunk sector instead. One instance is kept per RandomState in a weak map, and
 * every access to its caches goes through a synchronized method.
 */
package ua.torberia.companion;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.RandomState;

final class IslandLakeSites {
    private static final int ISLAND_LIMIT = 8192;
    private static final int SECTOR_SIZE = 64;
    /**
     * Default return value of all three maps. A cached height is never -1, since height returns
     * either 0 or an interpolated y of at least 16.
     */
    private static final byte UNKNOWN = -1;
    /**
     * Stored in islands for chunks of a landmass too big to plan whole; their size is then read
     * from sectors.
     */
    private static final byte LARGE_LANDMASS = -2;
    private static final int[] DX = {1, -1, 0, 0};
    private static final int[] DZ = {0, 0, 1, -1};
    /**
     * Weak keys let an entry be dropped once its RandomState is no longer referenced elsewhere.
     */
    private static final Map<RandomState, IslandLakeSites> WORLDS =
            new WeakHashMap<>();

    private final DensityFunction density;
    private final long seed;
    private final Long2IntOpenHashMap heights = new Long2IntOpenHashMap();
    /**
     * Both islands and sectors map packed chunks to 0 for no lake, 1 to 3 for a lake size, or
     * LARGE_LANDMASS.
     */
    private final Long2ByteOpenHashMap islands = new Long2ByteOpenHashMap();
    private final Long2ByteOpenHashMap sectors = new Long2ByteOpenHashMap();

    static int sizeAt(final ServerLevel level, final ChunkPos chunk) {
        final var randomState = level.getChunkSource().randomState();
        final IslandLakeSites worldSites;
        // The shared WeakHashMap is not thread-safe, so lookup and creation happen under its lock;
        // the per-chunk query then runs under the instance lock.
        synchronized (WORLDS) {
            worldSites = WORLDS.computeIfAbsent(
                    randomState,
                    state -> new IslandLakeSites(state, level.getSeed())
            );
        }
        return worldSites.sizeAt(chunk.toLong());
    }

    private IslandLakeSites(final RandomState state, final long seed) {
        this.density = state.router().finalDensity();
        this.seed = seed;
        heights.defaultReturnValue(UNKNOWN);
        islands.defaultReturnValue(UNKNOWN);
        sectors.defaultReturnValue(UNKNOWN);
    }

    private synchronized int sizeAt(final long chunk) {
        // Caches are cleared wholesale once they pass 65536 entries, islands and sectors together;
        // later queries recompute from density.
        if (heights.size() > 65536) heights.clear();
        if (islands.size() > 65536) {
            islands.clear();
            sectors.clear();
        }
        byte site = islands.get(chunk);
        if (site == UNKNOWN) {
            // A chunk with no land gets no lake and is not added to any plan.
            if (height(chunk) == 0) return 0;
            final var island = new LongArrayList();
            // When the fill stops early, every chunk collected so far is marked LARGE_LANDMASS.
            // Later fills that reach one of these marks stop too and mark their chunks the same
            // way.
            final boolean whole = collect(chunk, island, false);
            if (whole) {
                plan(island, islands);
            } else {
                for (int i = 0; i < island.size(); i++) {
                    islands.put(island.getLong(i), LARGE_LANDMASS);
                }
            }
            site = islands.get(chunk);
        }
        if (site != LARGE_LANDMASS) return site;
        // Landmasses too large to plan as a whole are planned per sector.
        if (sectors.get(chunk) == UNKNOWN) {
            final var sector = new LongArrayList();
            collect(chunk, sector, true);
            plan(sector, sectors);
        }
        return sectors.get(chunk);
    }

    /**
     * Breadth-first fill over land chunks from start, appending to result in visit order. With
     * local set, the fill stays inside the 64x64 sector holding start and always returns true.
     * Otherwise it returns false once more than 8192 chunks are collected, or once it reaches a
     * chunk already known to belong to a large landmass.
     */
    private boolean collect(
            final long start,
            final LongArrayList result,
            final boolean local
    ) {
        final int sectorX = Math.floorDiv(ChunkPos.getX(start), SECTOR_SIZE);
        final int sectorZ = Math.floorDiv(ChunkPos.getZ(start), SECTOR_SIZE);
        final var visited = new LongOpenHashSet();
        visited.add(start);
        result.add(start);
        for (int index = 0; index < result.size(); index++) {
            final var chunk = result.getLong(index);
            if (!local && (result.size() > ISLAND_LIMIT
                    || islands.get(chunk) == LARGE_LANDMASS)) {
                return false;
            }
            final int x = ChunkPos.getX(chunk);
            final int z = ChunkPos.getZ(chunk);
            for (int i = 0; i < DX.length; i++) {
                final int nextX = x + DX[i];
                final int nextZ = z + DZ[i];
                if (local && (Math.floorDiv(nextX, SECTOR_SIZE) != sectorX
                        || Math.floorDiv(nextZ, SECTOR_SIZE) != sectorZ)) {
                    continue;
                }
                final long neighbour = ChunkPos.asLong(nextX, nextZ);
                // visited holds every chunk examined, land or not, so each neighbour is tested at
                // most once per fill.
                if (visited.add(neighbour) && height(neighbour) != 0) {
                    result.add(neighbour);
                }
            }
        }
        return true;
    }

    /**
     * Writes 0 for every chunk in land, then greedily picks sites with the lowest score. The first
     * pick gets the highest size: a 50-chunk island gets sizes 3, 2 and 1 in that order, a
     * 10-chunk one gets 2 and 1, and a 4-chunk one gets only 1.
     */
    private void plan(
            final LongArrayList land,
            final Long2ByteOpenHashMap targets
    ) {
        final int[] height = new int[land.size()];
        final double[] score = new double[land.size()];
        for (int index = 0; index < land.size(); index++) {
            final var chunk = land.getLong(index);
            targets.put(chunk, (byte) 0);
            height[index] = height(chunk);
            final int x = ChunkPos.getX(chunk);
            final int z = ChunkPos.getZ(chunk);
            int low = height[index];
            int high = low;
            int openSides = 0;
            for (int i = 0; i < DX.length; i++) {
                final int neighbour = height(
                        ChunkPos.asLong(x + DX[i], z + DZ[i])
                );
                if (neighbour == 0) {
                    openSides++;
                    continue;
                }
                low = Math.min(low, neighbour);
                high = Math.max(high, neighbour);
            }
            // Lower is better. The score is the height relief across the chunk and its land
            // neighbours, plus 9 for each neighbour without land, plus a seeded per-chunk term in
            // [0, 4) taken from the hash's top 8 bits. A flat interior chunk with relief 2 scores
            // 2 to 6, while a coastal chunk with one open side scores at least 9.
            score[index] = high - low + openSides * 9
                    + (mix(chunk ^ seed) >>> 56) / 64.0D;
        }

        final int amount = land.size() < 5 ? 1 : land.size() < 40 ? 2 : 3;
        final var chosen = new LongArrayList(amount);
        for (int index = amount; index > 0; index--) {
            int best = -1;
            double bestScore = Double.POSITIVE_INFINITY;
            for (int candidate = 0; candidate < land.size(); candidate++) {
                final var chunk = land.getLong(candidate);
                // Skips chunks already picked and chunks whose estimated surface is below 22.
                if (targets.get(chunk) != 0
                        || height[candidate] < 22) {
                    continue;
                }
                double candidateScore = score[candidate];
                for (int placed = 0; placed < chosen.size(); placed++) {
                    final var other = chosen.getLong(placed);
                    final int distance = Math.abs(
                            ChunkPos.getX(chunk) - ChunkPos.getX(other)
                    ) + Math.abs(
                            ChunkPos.getZ(chunk) - ChunkPos.getZ(other)
                    );
                    // Penalises candidates within 3 chunks of an earlier pick: distance 1 adds 36,
                    // distance 2 adds 24 and distance 3 adds 12.
                    candidateScore += Math.max(0, 4 - distance) * 12;
                }
                // Equal scores go to the smaller packed chunk key, so ties resolve the same way
                // whatever order land is in.
                if (candidateScore < bestScore
                        || candidateScore == bestScore
                        && chunk < land.getLong(best)) {
                    best = candidate;
                    bestScore = candidateScore;
                }
            }
            // Stops early when no chunk qualifies, so a low island can end up with fewer sites or
            // none.
            if (best < 0) break;
            final var chunk = land.getLong(best);
            targets.put(chunk, (byte) index);
            chosen.add(chunk);
        }
    }

    // Estimates the terrain surface at the chunk center from the final density.
    private int height(final long chunk) {
        final int cached = heights.get(chunk);
        if (cached != UNKNOWN) return cached;
        // Samples the column through the chunk's center block.
        final int x = ChunkPos.getX(chunk) * 16 + 8;
        final int z = ChunkPos.getZ(chunk) * 16 + 8;
        int result = 0;
        double previous = 0.0D;
        // Scans from 248 down to 16 in steps of 8 and stops at the first positive density. The
        // surface is then interpolated linearly between that sample and the one 8 above it: 0.3 at
        // y=96 below -0.1 at 104 gives 96 + 8*0.3/0.4 = 102. With no positive sample the result
        // stays 0, which callers treat as no land.
        for (int y = 248; y >= 16; y -= 8) {
            final double value = density.compute(
                    new DensityFunction.SinglePointContext(x, y, z)
            );
            if (value > 0.0D) {
                result = y + (int) (8.0D * value / (value - previous));
                break;
            }
            previous = value;
        }
        heights.put(chunk, result);
        return result;
    }

    /**
     * Bit mixer whose high bits differ widely between neighbouring chunk keys; plan uses only its
     * top 8 bits.
     */
    private static long mix(long value) {
        value = (value ^ value >>> 30) * -4658895280553007687L;
        value = (value ^ value >>> 27) * -7723592293110705685L;
        return value ^ value >>> 31;
    }
}
