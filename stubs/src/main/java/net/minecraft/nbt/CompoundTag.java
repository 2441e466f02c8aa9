// Stand-in for Minecraft's NBT compound; a missing key reads as 0, "", false or empty, UUIDs are 4-int arrays.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean contains(String key) { return values.containsKey(key); }

    public void putInt(String key, int value) { values.put(key, value); }

    public void putLong(String key, long value) { values.put(key, value); }

    public void putByte(String key, byte value) { values.put(key, value); }

    public void putBoolean(String key, boolean value) { values.put(key, (byte) (value ? 1 : 0)); }

    public void putString(String key, String value) { values.put(key, value); }

    public void putByteArray(String key, byte[] value) { values.put(key, value.clone()); }

    public void putIntArray(String key, int[] value) { values.put(key, value.clone()); }

    public void putLongArray(String key, long[] value) { values.put(key, value.clone()); }

    public void putUUID(String key, UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        values.put(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public Tag put(String key, Tag tag) { values.put(key, tag); return tag; }

    private Number number(String key) { return values.get(key) instanceof Number number ? number : 0; }

    public int getInt(String key) { return number(key).intValue(); }

    public long getLong(String key) { return number(key).longValue(); }

    public byte getByte(String key) { return number(key).byteValue(); }

    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public String getString(String key) { return values.get(key) instanceof String text ? text : ""; }

    public byte[] getByteArray(String key) { return values.get(key) instanceof byte[] array ? array : new byte[0]; }

    public int[] getIntArray(String key) { return values.get(key) instanceof int[] array ? array : new int[0]; }

    public long[] getLongArray(String key) { return values.get(key) instanceof long[] array ? array : new long[0]; }

    public boolean hasUUID(String key) { return values.get(key) instanceof int[] array && array.length == 4; }

    public UUID getUUID(String key) {
        if (!hasUUID(key)) throw new IllegalArgumentException("Expected UUID-Tag to be of type int[4] at " + key);
        int[] a = (int[]) values.get(key);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public CompoundTag getCompound(String key) { return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag(); }

    public ListTag getList(String key, int type) {
        if (!(values.get(key) instanceof ListTag list)) return new ListTag();
        ListTag matching = new ListTag();
        // Only a compound request is checked element by element; for any other type number the
        // stored list comes back unchecked, whereas Minecraft returns an empty list whenever the
        // list's element type differs from the one asked for.
        for (Tag tag : list) if (type != TAG_COMPOUND || tag instanceof CompoundTag) matching.add(tag);
        return matching.size() == list.size() ? list : new ListTag();
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, value instanceof Tag tag ? tag.copy()
                : value instanceof byte[] b ? b.clone() : value instanceof int[] i ? i.clone()
                : value instanceof long[] l ? l.clone() : value));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CompoundTag tag) || !tag.values.keySet().equals(values.keySet())) return false;
        for (var entry : values.entrySet()) {
            Object mine = entry.getValue(), theirs = tag.values.get(entry.getKey());
            boolean same = mine instanceof byte[] a ? theirs instanceof byte[] b && java.util.Arrays.equals(a, b)
                    : mine instanceof int[] a ? theirs instanceof int[] b && java.util.Arrays.equals(a, b)
                    : mine instanceof long[] a ? theirs instanceof long[] b && java.util.Arrays.equals(a, b)
                    : mine.equals(theirs);
            if (!same) return false;
        }
        return true;
    }

    /**
     * Hashes only the key set, so tags with equal keys but different values share a hash, where
     * Minecraft hashes the whole map.
     */
    @Override
    public int hashCode() { return values.keySet().hashCode(); }
}
