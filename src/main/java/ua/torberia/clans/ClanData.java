/*
 * Keeps every clan in world saved data on the overworld: its members, tasks, password salt and
 * hash, island id, home position and 64 by 64 colour map. A second map from player id to clan id
 * mirrors the clans' member lists, so lookups by player are direct. add, remove and load update
 * both maps together, and each change is followed by setDirty so the game writes it out through
 * save.
 */
package ua.torberia.clans;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class ClanData extends SavedData {
	/**
	 * isFull checks this cap. The owner counts toward it, so an owner plus four others fills a
	 * clan.
	 */
	public static final int MAX_MEMBERS = 5;

	public static final class Clan {
		public final UUID id;
		public final String name, tag;
		public final UUID owner;
		public final long island;
		public final BlockPos home;
		public final LinkedHashMap<UUID, Member> members = new LinkedHashMap<>();
		public final List<Task> tasks = new ArrayList<>();
		/**
		 * Holds 4096 entries, one per cell of a 64 by 64 grid, and ClanMaps fills them with
		 * colours.
		 */
		public int[] map = new int[64 * 64];
		public byte[] salt;
		public byte[] passwordHash;
		/**
		 * Raised by one on each changePassword and saved with the clan, so it counts password
		 * changes.
		 */
		public long passwordVersion;

		Clan(UUID id, String name, String tag, UUID owner, byte[] salt, byte[] passwordHash, long island, BlockPos home) {
			this.id = id;
			this.name = name;
			this.tag = tag;
			this.owner = owner;
			this.salt = salt;
			this.passwordHash = passwordHash;
			this.island = island;
			this.home = home;
		}

		public boolean isFull() {
			return members.size() >= MAX_MEMBERS;
		}
	}

	public record Member(UUID id, String name) {
	}

	public record Task(UUID id, String text, boolean done) {
	}

	private final Map<UUID, Clan> clans = new LinkedHashMap<>();
	/**
	 * Maps player id to clan id and must agree with the clans' member maps. This lets of find a
	 * player's clan without scanning.
	 */
	private final Map<UUID, UUID> membership = new HashMap<>();

	public static ClanData get(MinecraftServer server) {
		// Uses the overworld's storage under one key for the whole server. On first use the
		// factory creates empty data.
		return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "torberia_clans");
	}

	public List<Clan> all() {
		return new ArrayList<>(clans.values());
	}

	public Clan clan(UUID id) {
		return clans.get(id);
	}

	public Clan of(UUID player) {
		return clans.get(membership.get(player));
	}

	public boolean islandTaken(long island) {
		return clans.values().stream().anyMatch(c -> c.island == island);
	}

	/**
	 * Gives the form used to compare names and tags. NFKC folds compatibility characters, then the
	 * text is lower-cased in the root locale and stripped, so " Wolves " and "WOLVES" both become
	 * "wolves".
	 */
	public static String key(String value) {
		return Normalizer.normalize(value, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT).strip();
	}

	public boolean nameTaken(String name) {
		return clans.values().stream().anyMatch(c -> key(c.name).equals(key(name)));
	}

	public boolean tagTaken(String tag) {
		return clans.values().stream().anyMatch(c -> key(c.tag).equals(key(tag)));
	}

	public void create(Clan clan, String ownerName) {
		// Rechecks the owner, name, tag and island at commit time, so a clan prepared earlier is
		// refused if any of them was taken meanwhile.
		if (of(clan.owner) != null || nameTaken(clan.name) || tagTaken(clan.tag) || islandTaken(clan.island)) {
			throw new IllegalStateException("Clan reservation is no longer available");
		}
		// The clan is stored before add so the owner's membership points at a clan that of can
		// already return. add also marks the data dirty.
		clans.put(clan.id, clan);
		add(clan, clan.owner, ownerName);
	}

	public boolean add(Clan clan, UUID player, String name) {
		// A player joining a second clan throws. A full clan is a normal refusal and returns
		// false.
		if (of(player) != null) {
			throw new IllegalStateException("Player already belongs to a clan");
		}
		if (clan.isFull()) {
			return false;
		}
		clan.members.put(player, new Member(player, name));
		membership.put(player, clan.id);
		setDirty();
		return true;
	}

	public void renameMember(UUID player, String name) {
		Clan clan = of(player);
		// Records are immutable, so a new name needs a new Member. An unchanged name does not mark
		// the data dirty.
		if (clan != null && !clan.members.get(player).name.equals(name)) {
			clan.members.put(player, new Member(player, name));
			setDirty();
		}
	}

	public void changePassword(Clan clan, byte[] salt, byte[] hash) {
		clan.salt = salt;
		clan.passwordHash = hash;
		clan.passwordVersion++;
		setDirty();
	}

	public void remove(Clan clan, UUID player) {
		// The owner can never be removed. Removing someone who is not in this clan changes nothing
		// and does not mark the data dirty.
		if (clan.owner.equals(player)) {
			throw new IllegalArgumentException("Cannot remove the clan leader");
		}
		if (clan.members.remove(player) != null) {
			membership.remove(player);
			setDirty();
		}
	}

	public void addTask(Clan clan, String text) {
		clan.tasks.add(new Task(UUID.randomUUID(), text, false));
		setDirty();
	}

	/**
	 * A null text or done keeps the old value, and remove drops the task instead of replacing it.
	 * Returns false when no task has this id.
	 */
	public boolean updateTask(Clan clan, UUID id, String text, Boolean done, boolean remove) {
		for (int i = 0; i < clan.tasks.size(); i++) {
			Task old = clan.tasks.get(i);
			if (old.id.equals(id)) {
				if (remove) {
					clan.tasks.remove(i);
				} else {
					clan.tasks.set(i, new Task(id, text == null ? old.text : text, done == null ? old.done : done));
				}
				setDirty();
				return true;
			}
		}
		return false;
	}

	private static ClanData load(CompoundTag root, HolderLookup.Provider lookup) {
		ClanData data = new ClanData();
		for (Tag entry : root.getList("clans", Tag.TAG_COMPOUND)) {
			CompoundTag tag = (CompoundTag) entry;
			Clan clan = new Clan(tag.getUUID("id"), tag.getString("name"), tag.getString("tag"), tag.getUUID("owner"),
					tag.getByteArray("salt"), tag.getByteArray("hash"), tag.getLong("island"), BlockPos.of(tag.getLong("home")));
			clan.passwordVersion = tag.getLong("passwordVersion");
			int[] map = tag.getIntArray("map");
			// A missing or wrongly sized map leaves the blank 4096-entry default.
			if (map.length == 64 * 64) {
				clan.map = map;
			}
			for (Tag taskEntry : tag.getList("tasks", Tag.TAG_COMPOUND)) {
				CompoundTag task = (CompoundTag) taskEntry;
				clan.tasks.add(new Task(task.getUUID("id"), task.getString("text"), task.getBoolean("done")));
			}
			data.clans.put(clan.id, clan);
			for (Tag memberEntry : tag.getList("members", Tag.TAG_COMPOUND)) {
				CompoundTag member = (CompoundTag) memberEntry;
				UUID id = member.getUUID("id");
				// A player listed in two clans would break the one-clan rule, so loading stops
				// with an error.
				if (data.membership.putIfAbsent(id, clan.id) != null) {
					throw new IllegalStateException("Duplicate clan membership in saved data");
				}
				clan.members.put(id, new Member(id, member.getString("name")));
			}
		}
		return data;
	}

	@Override
	public CompoundTag save(CompoundTag root, HolderLookup.Provider lookup) {
		root.putInt("version", 2);
		ListTag list = new ListTag();
		for (Clan clan : clans.values()) {
			CompoundTag tag = new CompoundTag();
			tag.putUUID("id", clan.id);
			tag.putString("name", clan.name);
			tag.putString("tag", clan.tag);
			tag.putUUID("owner", clan.owner);
			tag.putByteArray("salt", clan.salt);
			tag.putByteArray("hash", clan.passwordHash);
			tag.putLong("passwordVersion", clan.passwordVersion);
			tag.putIntArray("map", clan.map);
			ListTag tasks = new ListTag();
			for (Task task : clan.tasks) {
				CompoundTag saved = new CompoundTag();
				saved.putUUID("id", task.id);
				saved.putString("text", task.text);
				saved.putBoolean("done", task.done);
				tasks.add(saved);
			}
			tag.put("tasks", tasks);
			tag.putLong("island", clan.island);
			tag.putLong("home", clan.home.asLong());
			ListTag members = new ListTag();
			for (Member member : clan.members.values()) {
				CompoundTag saved = new CompoundTag();
				saved.putUUID("id", member.id);
				saved.putString("name", member.name);
				members.add(saved);
			}
			tag.put("members", members);
			list.add(tag);
		}
		root.put("clans", list);
		return root;
	}

	/**
	 * Supplies new empty data when nothing is saved and uses load otherwise.
	 */
	private static final Factory<ClanData> FACTORY = new Factory<>(ClanData::new, ClanData::load, null);
}
