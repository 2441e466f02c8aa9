/*
 * Looks for a clan island by sampling the level's final density function on a grid of 4-block
 * cells, which needs no generated chunks. vertex gives a column's top solid height and land marks
 * cells with a solid corner. collect flood-fills connected land, and find draws random start
 * points until it reaches a large enough island that is not excluded. The three caches persist
 * across calls on one instance. safeSpawn then checks a chosen position against real blocks.
 */
package ua.torberia.clans;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;

final class ClanIslands {
	/**
	 * Cells are packed with ChunkPos.asLong but are 4 blocks wide, so cell (1, -1) covers x 4..7
	 * and z -4..-1.
	 */
	private static final int STEP = 4;
	private static final int RADIUS = 5000;
	private static final int MAX_CELLS = 256 * 1024;
	private final DensityFunction density;
	private final Long2IntOpenHashMap vertices = new Long2IntOpenHashMap();
	private final Long2ByteOpenHashMap cells = new Long2ByteOpenHashMap();
	/**
	 * Maps a cell to its island id, which is the island's smallest packed cell, or to
	 * Long.MIN_VALUE for cells of an oversized mass.
	 */
	private final Long2LongOpenHashMap components = new Long2LongOpenHashMap();
	private final RandomSource random;

	ClanIslands(ServerLevel level) {
		this.density = level.getChunkSource().randomState().router().finalDensity();
		this.random = RandomSource.create();
		vertices.defaultReturnValue(-1);
		cells.defaultReturnValue((byte) -1);
	}

	record Site(long island, List<BlockPos> candidates) {}

	Site find(Set<Long> unavailable) {
		// Returns null after 6000 draws. An interrupt throws, which stops a cancelled search.
		for (int attempt = 0; attempt < 6000; attempt++) {
			if (Thread.currentThread().isInterrupted()) {
				throw new IllegalStateException("Island search cancelled");
			}
			int x = random.nextInt(RADIUS * 2 + 1) - RADIUS;
			int z = random.nextInt(RADIUS * 2 + 1) - RADIUS;
			// Only points inside the 5000-block disc are kept: (4000, 4000) gives 32,000,000 >
			// 25,000,000 and is redrawn.
			if ((long) x * x + (long) z * z > (long) RADIUS * RADIUS) {
				continue;
			}
			long start = ChunkPos.asLong(Math.floorDiv(x, STEP), Math.floorDiv(z, STEP));
			if (!land(start) || components.containsKey(start)) {
				continue;
			}
			LongArrayList island = collect(start);
			if (island == null || island.size() < 64) {
				continue;
			}
			// Taking the smallest packed cell means any start cell on the same island yields the
			// same id.
			long id = island.getLong(0);
			for (int i = 1; i < island.size(); i++) id = Math.min(id, island.getLong(i));
			for (int i = 0; i < island.size(); i++) components.put(island.getLong(i), id);
			if (unavailable.contains(id)) {
				continue;
			}
			List<BlockPos> candidates = new ArrayList<>();
			for (int i = 0; i < island.size(); i++) {
				long cell = island.getLong(i);
				int cx = ChunkPos.getX(cell), cz = ChunkPos.getZ(cell);
				int wx = cx * STEP + 2, wz = cz * STEP + 2;
				if ((long) wx * wx + (long) wz * wz > (long) 4992 * 4992) continue;
				boolean interior = true;
				for (Direction direction : Direction.Plane.HORIZONTAL) {
					// A cell is interior when the cells two steps away in all four directions are
					// land, which keeps spawns off the shore.
					interior &= land(ChunkPos.asLong(cx + direction.getStepX() * 2, cz + direction.getStepZ() * 2));
				}
				int top = vertex(cell);
				if (interior && top > 24) candidates.add(new BlockPos(wx, top, wz));
			}
			// The shuffle runs before the stable sort so candidates with equal slope come out in
			// random order.
			for (int i = candidates.size() - 1; i > 0; i--) {
				int j = random.nextInt(i + 1);
				var value = candidates.get(i);
				candidates.set(i, candidates.get(j));
				candidates.set(j, value);
			}
			candidates.sort(Comparator.comparingInt(this::slope));
			// Keeps the 128 flattest candidates at most. If an island has none, its cells keep
			// their ids and the search continues.
			if (!candidates.isEmpty()) return new Site(id, List.copyOf(candidates.subList(0, Math.min(128, candidates.size()))));
		}
		return null;
	}

	private LongArrayList collect(long start) {
		LongArrayList island = new LongArrayList();
		LongOpenHashSet visited = new LongOpenHashSet();
		island.add(start);
		visited.add(start);
		for (int i = 0; i < island.size(); i++) {
			if ((i & 1023) == 0 && Thread.currentThread().isInterrupted()) {
				throw new IllegalStateException("Island search cancelled");
			}
			// Past MAX_CELLS, or on touching a cell already marked oversized, every collected cell
			// is marked so later draws skip the mass.
			if (island.size() > MAX_CELLS) {
				for (int j = 0; j < island.size(); j++) components.put(island.getLong(j), Long.MIN_VALUE);
				return null;
			}
			long cell = island.getLong(i);
			int x = ChunkPos.getX(cell), z = ChunkPos.getZ(cell);
			for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
				if (dx == 0 && dz == 0) continue;
				long next = ChunkPos.asLong(x + dx, z + dz);
				// visited also holds rejected cells, so each neighbour is checked once. With eight
				// neighbours, cells touching diagonally connect.
				if (visited.add(next) && land(next)) {
					if (components.containsKey(next) && components.get(next) == Long.MIN_VALUE) {
						for (int j = 0; j < island.size(); j++) components.put(island.getLong(j), Long.MIN_VALUE);
						return null;
					}
					island.add(next);
				}
			}
		}
		return island;
	}

	private int slope(BlockPos pos) {
		int x = Math.floorDiv(pos.getX(), STEP), z = Math.floorDiv(pos.getZ(), STEP);
		int min = pos.getY(), max = min;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			// Example: a top of 64 with neighbours 72, 64, 56 and 64 gives a slope of 72 - 56 =
			// 16.
			int value = vertex(ChunkPos.asLong(x + direction.getStepX(), z + direction.getStepZ()));
			min = Math.min(min, value); max = Math.max(max, value);
		}
		return max - min;
	}

	private boolean land(long cell) {
		byte cached = cells.get(cell);
		if (cached != -1) return cached == 1;
		int x = ChunkPos.getX(cell), z = ChunkPos.getZ(cell);
		boolean land = vertex(cell) > 0 || vertex(ChunkPos.asLong(x + 1, z)) > 0
			|| vertex(ChunkPos.asLong(x, z + 1)) > 0 || vertex(ChunkPos.asLong(x + 1, z + 1)) > 0;
		cells.put(cell, land ? (byte) 1 : (byte) 0);
		return land;
	}

	private int vertex(long cell) {
		int cached = vertices.get(cell);
		if (cached != -1) return cached;
		int x = ChunkPos.getX(cell) * STEP, z = ChunkPos.getZ(cell) * STEP;
		int top = 0;
		// Samples every 8 blocks from 248 down to 16, and the first positive density is the top. A
		// result of 0 means nothing solid was found, and land treats that corner as not land.
		for (int y = 248; y >= 16; y -= 8) {
			if (density.compute(new DensityFunction.SinglePointContext(x, y, z)) > 0.0) {
				top = y; break;
			}
		}
		vertices.put(cell, top);
		return top;
	}

	static BlockPos safeSpawn(ServerLevel level, BlockPos candidate) {
		int x = candidate.getX(), z = candidate.getZ();
		var chunk = level.getChunk(x >> 4, z >> 4);
		// The heightmap gives the highest motion-blocking non-leaf block, so +1 is the first block
		// above it.
		int top = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
		if (top < 24 || top > 244) return null;
		BlockPos feet = new BlockPos(x, top, z);
		// Every floor block of the 3 by 3 area must be full, dry and not harmful. The three blocks
		// above each must be free of fluid and either air or replaceable.
		for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
			BlockPos floor = feet.offset(dx, -1, dz);
			var state = level.getBlockState(floor);
			if (!state.isCollisionShapeFullBlock(level, floor) || !state.getFluidState().isEmpty()
				|| state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS) || state.is(Blocks.MAGMA_BLOCK)
				|| state.is(Blocks.CACTUS) || state.is(Blocks.POWDER_SNOW)) return null;
			for (int dy = 0; dy < 3; dy++) {
				var body = level.getBlockState(feet.offset(dx, dy, dz));
				if (!body.getFluidState().isEmpty() || (!body.isAir() && !body.canBeReplaced())) return null;
			}
		}
		return feet;
	}
}
