/*
 * Per-level saved data that maps packed chunk positions to a byte of bit flags, stored under a
 * fixed name. get loads or creates the instance, has and mark test and set flag bits, and save and
 * load keep the map as two parallel arrays of chunk keys and flag bytes.
 */
package ua.torberia.companion;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class Progress extends SavedData {
    private final Long2ByteOpenHashMap flags = new Long2ByteOpenHashMap();

    private static final Factory<Progress> FACTORY = new Factory<>(
            Progress::new, Progress::load, null
    );

    public static Progress get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                FACTORY, "torberia_companion_progress"
        );
    }

    private static Progress load(
            CompoundTag tag, HolderLookup.Provider registries
    ) {
        final var progress = new Progress();
        final var chunks = tag.getLongArray("chunks");
        final var values = tag.getByteArray("flags");
        // Only pairs present in both arrays are loaded; extra entries in the longer array are
        // ignored.
        for (int index = 0; index < Math.min(chunks.length, values.length); index++) {
            progress.flags.put(chunks[index], values[index]);
        }
        return progress;
    }

    public boolean has(long chunk, int flag) {
        // A chunk that was never marked reads as 0, the map's default, so has is false for it.
        return (flags.get(chunk) & flag) != 0;
    }

    public void mark(long chunk, int flag) {
        // ORs the new bits into those already set and marks the data dirty so it is written on the
        // next save.
        flags.put(chunk, (byte) (flags.get(chunk) | flag));
        setDirty();
    }

    @Override
    public CompoundTag save(
            CompoundTag tag, HolderLookup.Provider registries
    ) {
        final var chunks = new long[flags.size()];
        final var values = new byte[chunks.length];
        int index = 0;
        // Both arrays are filled in the same iteration order, so index i pairs a chunk with its
        // flags.
        for (final var entry : flags.long2ByteEntrySet()) {
            chunks[index] = entry.getLongKey();
            values[index++] = entry.getByteValue();
        }
        tag.putLongArray("chunks", chunks);
        tag.putByteArray("flags", values);
        return tag;
    }
}
