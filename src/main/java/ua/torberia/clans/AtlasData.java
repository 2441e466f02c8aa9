/*
 * Holds every atlas and each clan's signal state, and persists them as NBT through SavedData. An
 * atlas is a grid of map tiles keyed by key(x, z). A signal keeps a history of results keyed by
 * result id. load rebuilds the maps from tags, clamping numbers into range and dropping entries
 * that lack required UUIDs or lie off the grid. save writes all fields back in map order.
 */
package ua.torberia.clans;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-server atlas and clan signal state, stored in the overworld's data storage under
 * torberia_atlases.
 */
public final class AtlasData extends SavedData {
	public static final class Tile {
		public final int x;
		public final int z;
		public final int map;
		public boolean ready;
		public int imageVersion;
		/**
		 * Treated as valid only at exactly 16384 bytes (128 × 128); any other length is neither
		 * saved nor allows the tile to load as ready.
		 */
		public byte[] terrain = new byte[0];
		public int revealed;
		public int revealBase;
		/**
		 * Load keeps this within -1..127, and -1 is also the value used when the tag is absent.
		 */
		public int sweep = -1;
		/**
		 * Not saved, so it is -1 after every load.
		 */
		public long animationFrame = -1L;

		Tile(int x, int z, int map) {
			this.x = x;
			this.z = z;
			this.map = map;
		}
	}

	public static final class Atlas {
		public final UUID id;
		public final int x;
		public final int z;
		public int level = 1;
		public long scanStartedAt;
		public long scanDuration;
		public UUID ownerClan;
		public UUID targetClan;
		/**
		 * Keys come from key(x, z); load accepts only x and z within -2..2, which allows at most
		 * 25 tiles.
		 */
		public final Map<String, Tile> tiles = new LinkedHashMap<>();

		Atlas(UUID id, int x, int z) {
			this.id = id;
			this.x = x;
			this.z = z;
		}
	}

	public static final class Signal {
		public long nextAt;
		public long lastAt;
		public UUID atlas;
		public UUID target;
		public String message = "";
		/**
		 * Insertion order is kept, and it is also the order in which save writes entries and load
		 * reads them back.
		 */
		public final Map<UUID, Result> history = new LinkedHashMap<>();
	}

	public record Result(UUID id, UUID target, String name, String tag, UUID atlas, int x, int z,
			long at, String message) {
	}

	/**
	 * Atlases are keyed by their id, and signals are keyed by clan UUID, which save writes as
	 * "clan".
	 */
	public final Map<UUID, Atlas> atlases = new LinkedHashMap<>();
	public final Map<UUID, Signal> signals = new LinkedHashMap<>();
	private static final SavedData.Factory<AtlasData> FACTORY = new SavedData.Factory<>(
			AtlasData::new, AtlasData::load, null);

	public static AtlasData get(MinecraftServer server) {
		// On first access the factory's no-argument constructor makes empty data; otherwise the
		// stored tag is passed to load.
		return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "torberia_atlases");
	}

	static String key(int x, int z) {
		// For example, key(-1, 2) gives "-1:2".
		return x + ":" + z;
	}

	private static AtlasData load(CompoundTag root, HolderLookup.Provider lookup) {
		AtlasData result = new AtlasData();
		for (var entry : root.getList("atlases", Tag.TAG_COMPOUND)) {
			CompoundTag tag = (CompoundTag) entry;
			Atlas atlas = new Atlas(tag.getUUID("id"), tag.getInt("x"), tag.getInt("z"));
			atlas.level = Math.clamp(tag.getInt("level"), 1, 3);
			// Without a saved scanDuration the atlas counts as untimed, and its tiles load as
			// fully revealed (revealed 0, revealBase 16384).
			boolean timed = tag.contains("scanDuration");
			atlas.scanStartedAt = Math.max(0, tag.getLong("scanStartedAt"));
			// Caps the duration at 180 minutes, which is 10,800,000 ms.
			atlas.scanDuration = Math.clamp(tag.getLong("scanDuration"), 0L, 180L * 60_000L);
			if (tag.hasUUID("ownerClan")) atlas.ownerClan = tag.getUUID("ownerClan");
			if (tag.hasUUID("targetClan")) atlas.targetClan = tag.getUUID("targetClan");
			for (var value : tag.getList("tiles", Tag.TAG_COMPOUND)) {
				CompoundTag saved = (CompoundTag) value;
				int x = saved.getInt("x");
				int z = saved.getInt("z");
				// Drops tiles outside the 5 × 5 grid or with a negative map id.
				if (x < -2 || x > 2 || z < -2 || z > 2 || saved.getInt("map") < 0) continue;
				Tile tile = new Tile(x, z, saved.getInt("map"));
				tile.imageVersion = saved.getInt("imageVersion");
				byte[] terrain = saved.getByteArray("terrain");
				if (terrain.length == 16384) tile.terrain = terrain;
				// A tile saved under a different AtlasRaster.IMAGE_VERSION, or without full
				// terrain, loads as not ready.
				tile.ready = saved.getBoolean("ready")
						&& tile.imageVersion == AtlasRaster.IMAGE_VERSION
						&& terrain.length == 16384;
				tile.revealed = timed ? Math.clamp(saved.getInt("revealed"), 0, 16384) : 0;
				tile.revealBase = timed ? Math.clamp(saved.getInt("revealBase"), 0, 16384)
						: 16384;
				tile.sweep = saved.contains("sweep") ? Math.clamp(saved.getInt("sweep"), -1, 127) : -1;
				atlas.tiles.put(key(x, z), tile);
			}
			result.atlases.put(atlas.id, atlas);
		}
		for (var entry : root.getList("signals", Tag.TAG_COMPOUND)) {
			CompoundTag tag = (CompoundTag) entry;
			// The clan UUID is the map key, so an entry without it cannot be placed and is
			// skipped.
			if (!tag.hasUUID("clan")) continue;
			Signal signal = new Signal();
			signal.nextAt = Math.max(0, tag.getLong("nextAt"));
			signal.lastAt = Math.max(0, tag.getLong("lastAt"));
			if (tag.hasUUID("atlas")) signal.atlas = tag.getUUID("atlas");
			if (tag.hasUUID("target")) signal.target = tag.getUUID("target");
			// On each load, the "Пеленг [" prefix in a saved message is replaced with "Сигнал [".
			signal.message = tag.getString("message")
					.replace("Пеленг [", "Сигнал [");
			for (var value : tag.getList("history", Tag.TAG_COMPOUND)) {
				CompoundTag saved = (CompoundTag) value;
				// Entries missing any of the three UUIDs are dropped, because Result needs all of
				// them.
				if (!saved.hasUUID("id") || !saved.hasUUID("target") || !saved.hasUUID("atlas")) {
					continue;
				}
				Result item = new Result(saved.getUUID("id"), saved.getUUID("target"),
						saved.getString("name"), saved.getString("tag"), saved.getUUID("atlas"),
						saved.getInt("x"), saved.getInt("z"), saved.getLong("at"),
						saved.getString("message"));
				signal.history.put(item.id(), item);
			}
			// When no history is stored but the current signal is complete, one Result is built
			// from it. Its id is a name-based UUID of "target:atlas:lastAt", so the same fields
			// give the same id on every load. The position comes from the atlas, or 0,0 if that
			// atlas is unknown.
			if (signal.history.isEmpty() && signal.target != null && signal.atlas != null
					&& !signal.message.isEmpty()) {
				Atlas atlas = result.atlases.get(signal.atlas);
				UUID id = UUID.nameUUIDFromBytes((signal.target + ":" + signal.atlas + ":"
						+ signal.lastAt).getBytes(StandardCharsets.UTF_8));
				signal.history.put(id, new Result(id, signal.target, "", "", signal.atlas,
						atlas == null ? 0 : atlas.x, atlas == null ? 0 : atlas.z, signal.lastAt,
						signal.message));
			}
			result.signals.put(tag.getUUID("clan"), signal);
		}
		return result;
	}

	@Override
	public CompoundTag save(CompoundTag root, HolderLookup.Provider lookup) {
		// load never reads this version number.
		root.putInt("version", 5);
		ListTag list = new ListTag();
		for (Atlas atlas : atlases.values()) {
			CompoundTag tag = new CompoundTag();
			tag.putUUID("id", atlas.id);
			tag.putInt("x", atlas.x);
			tag.putInt("z", atlas.z);
			tag.putInt("level", atlas.level);
			tag.putLong("scanStartedAt", atlas.scanStartedAt);
			// scanDuration is always written, so every atlas loads back as timed.
			tag.putLong("scanDuration", atlas.scanDuration);
			if (atlas.ownerClan != null) tag.putUUID("ownerClan", atlas.ownerClan);
			if (atlas.targetClan != null) tag.putUUID("targetClan", atlas.targetClan);
			ListTag tiles = new ListTag();
			for (Tile tile : atlas.tiles.values()) {
				CompoundTag saved = new CompoundTag();
				saved.putInt("x", tile.x);
				saved.putInt("z", tile.z);
				saved.putInt("map", tile.map);
				saved.putBoolean("ready", tile.ready);
				tiles.add(saved);
				saved.putInt("imageVersion", tile.imageVersion);
				// When terrain is skipped here, load restores an empty array and marks the tile
				// not ready.
				if (tile.terrain.length == 16384) saved.putByteArray("terrain", tile.terrain);
				saved.putInt("revealed", tile.revealed);
				saved.putInt("revealBase", tile.revealBase);
				saved.putInt("sweep", tile.sweep);
			}
			tag.put("tiles", tiles);
			list.add(tag);
		}
		root.put("atlases", list);
		ListTag signals = new ListTag();
		// The qualifier is needed because the local ListTag named signals shadows the field.
		for (var entry : this.signals.entrySet()) {
			Signal signal = entry.getValue();
			CompoundTag tag = new CompoundTag();
			tag.putUUID("clan", entry.getKey());
			tag.putLong("nextAt", signal.nextAt);
			tag.putLong("lastAt", signal.lastAt);
			tag.putString("message", signal.message);
			if (signal.atlas != null) tag.putUUID("atlas", signal.atlas);
			if (signal.target != null) tag.putUUID("target", signal.target);
			ListTag history = new ListTag();
			for (Result item : signal.history.values()) {
				CompoundTag saved = new CompoundTag();
				saved.putUUID("id", item.id());
				saved.putUUID("target", item.target());
				saved.putUUID("atlas", item.atlas());
				saved.putString("name", item.name());
				saved.putString("tag", item.tag());
				saved.putInt("x", item.x());
				saved.putInt("z", item.z());
				saved.putLong("at", item.at());
				saved.putString("message", item.message());
				history.add(saved);
			}
			tag.put("history", history);
			signals.add(tag);
		}
		root.put("signals", signals);
		return root;
	}
}
