/*
 * Builds each clan's 64 by 64 colour map around its home a slice at a time. request queues a
 * survey, and each tick call colours 128 cells of the front survey and requeues it behind the
 * others. When all 4096 cells are done, it stores the map, marks the data dirty and calls the
 * completion callback.
 */
package ua.torberia.clans;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

final class ClanMaps {
	private record Survey(ClanData.Clan clan, int[] colors, int index) {}
	private final ArrayDeque<Survey> pending = new ArrayDeque<>();
	/**
	 * Holds the earliest time in ms a clan may be surveyed again. This is 20 s after a request,
	 * cut to 2 s when the finished map is all zero.
	 */
	private final Map<UUID, Long> refreshAt = new HashMap<>();
	private final Set<UUID> surveying = new HashSet<>();
	private final ClanData data;
	private final ServerLevel level;
	private final Consumer<ClanData.Clan> complete;

	ClanMaps(ClanData data, ServerLevel level, Consumer<ClanData.Clan> complete) {
		this.data = data; this.level = level; this.complete = complete;
	}

	void request(ClanData.Clan clan) {
		long now = System.currentTimeMillis();
		if (surveying.contains(clan.id) || now < refreshAt.getOrDefault(clan.id, 0L)) return;
		surveying.add(clan.id);
		refreshAt.put(clan.id, now + 20_000L);
		// Starts from a copy of the current map so cells in unloaded chunks keep their old colour.
		pending.addLast(new Survey(clan, clan.map.clone(), 0));
	}

	void tick() {
		Survey survey = pending.pollFirst();
		if (survey == null) return;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int end = Math.min(64 * 64, survey.index + 128);
		for (int i = survey.index; i < end; i++) {
			// Cell i is column i % 64 and row i / 64, each 4 blocks wide; i = 65 gives x = home x
			// - 122.
			int x = survey.clan.home.getX() - 128 + (i % 64) * 4 + 2;
			int z = survey.clan.home.getZ() - 128 + (i / 64) * 4 + 2;
			var chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
			if (chunk == null) continue;
			int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
			int color = 0xFF24160D;
			if (y >= level.getMinBuildHeight()) {
				pos.set(x, y, z);
				var state = chunk.getBlockState(pos);
				var mapColor = state.getMapColor(level, pos);
				color = mapColor == MapColor.NONE ? color : mapColor.calculateRGBColor(MapColor.Brightness.NORMAL);
			}
			survey.colors[i] = color;
		}
		if (end == 64 * 64) {
			survey.clan.map = survey.colors;
			surveying.remove(survey.clan.id);
			if (Arrays.stream(survey.colors).allMatch(color -> color == 0)) {
				refreshAt.put(survey.clan.id, System.currentTimeMillis() + 2_000L);
			}
			data.setDirty();
			complete.accept(survey.clan);
		} else {
			pending.addLast(new Survey(survey.clan, survey.colors, end));
		}
	}
}
