// Stand-in for Minecraft's per-level saved data storage: one instance per name, loaded from the world's saved tags.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public final class DimensionDataStorage {
    private final Map<String, CompoundTag> saved;
    private final String prefix;
    private final HolderLookup.Provider lookup;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Map<String, CompoundTag> saved, String prefix, HolderLookup.Provider lookup) {
        this.saved = saved;
        this.prefix = prefix;
        this.lookup = lookup;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, ignored -> {
            CompoundTag tag = saved.get(prefix + name);
            return tag == null ? factory.constructor().get() : factory.deserializer().apply(tag.copy(), lookup);
        });
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    public <T extends SavedData> T getIfPresent(SavedData.Factory<T> factory, String name) {
        return cache.containsKey(name) || saved.containsKey(prefix + name) ? computeIfAbsent(factory, name) : null;
    }

    /**
     * Writes every cached entry into the shared map on each call, dirty or not, unlike Minecraft's
     * storage, which saves only dirty entries, each to its own file.
     */
    public void save() {
        cache.forEach((name, data) -> saved.put(prefix + name, data.save(new CompoundTag(), lookup)));
    }
}
