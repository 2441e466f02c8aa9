/*
 * Resolves skin texture properties for clan member heads. get uses the textures on the player's
 * GameProfile when it has any. Otherwise, if the SkinRestorer mod is loaded and its API was found
 * through reflection, get returns a cached skin and schedules a lookup on a single daemon worker
 * thread. Results are applied on the server thread, and changed is called when the skin differs
 * from the cached one. Entries refresh 30 s after a successful lookup and 10 s after a failed one,
 * while close stops the worker and makes later results be ignored.
 */
package ua.torberia.clans;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

import org.slf4j.LoggerFactory;

public final class ClanSkins implements AutoCloseable {
    /**
     * Per-player cache slot; pending blocks duplicate lookups, and refreshAt starts at 0 so the
     * first get schedules one.
     */
    private static final class Cached {
        ClanNetwork.Skin skin = ClanNetwork.Skin.EMPTY;
        long refreshAt;
        boolean pending;
    }

    private final MinecraftServer server;
    private final Consumer<UUID> changed;
    private final Map<UUID, Cached> cache = new HashMap<>();
    /**
     * A single worker runs lookups one at a time; it is a daemon thread so it does not keep the
     * JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(job -> {
        Thread thread = new Thread(job, "TorbeRia clan skin storage");
        thread.setDaemon(true);
        return thread;
    });
    private Method storage;
    private Method getSkin;
    private Method value;
    private boolean closed;

    ClanSkins(MinecraftServer server, Consumer<UUID> changed) {
        this.server = server;
        this.changed = changed;
        // Without the mod, storage stays null and get only ever returns profile skins or EMPTY.
        if (!ModList.get().isLoaded("skinrestorer")) return;
        try {
            storage = Class.forName("net.lionarius.skinrestorer.SkinRestorer").getMethod("getSkinStorage");
            getSkin = Class.forName("net.lionarius.skinrestorer.skin.SkinStorage")
                    .getMethod("getSkin", UUID.class, boolean.class);
            value = Class.forName("net.lionarius.skinrestorer.skin.SkinValue").getMethod("value");
        } catch (ReflectiveOperationException | LinkageError exception) {
            // Only storage is checked by get, so nulling it alone turns off SkinRestorer lookups
            // even if the other methods were found.
            storage = null;
            LoggerFactory.getLogger("torberia_clans").warn(
                    "SkinRestorer API is unavailable; using player profiles for clan heads", exception);
        }
    }

    /**
     * Oversized or missing properties map to EMPTY instead of reaching the Skin constructor, which
     * would throw; a null signature becomes an empty string.
     */
    public static ClanNetwork.Skin property(Property property) {
        if (property == null || property.value().length() > 16384
                || (property.signature() != null && property.signature().length() > 4096)) {
            return ClanNetwork.Skin.EMPTY;
        }
        return new ClanNetwork.Skin(property.value(),
                property.signature() == null ? "" : property.signature());
    }

    public ClanNetwork.Skin get(UUID id, GameProfile profile) {
        if (profile != null) {
            Collection<Property> properties = profile.getProperties().get("textures");
            // Only the first textures property is used.
            if (!properties.isEmpty()) return property(properties.iterator().next());
        }
        if (storage == null || closed) return ClanNetwork.Skin.EMPTY;

        Cached entry = cache.computeIfAbsent(id, ignored -> new Cached());
        // Example: refreshAt 0 schedules a lookup now; after success at time t, calls before
        // t+30000 return the cached skin without a new lookup.
        if (!entry.pending && System.currentTimeMillis() >= entry.refreshAt) {
            entry.pending = true;
            worker.execute(() -> {
                try {
                    Object store = storage.invoke(null);
                    if (store == null) throw new IllegalStateException("SkinRestorer storage is not ready");
                    ClanNetwork.Skin skin = property((Property) value.invoke(getSkin.invoke(store, id, false)));
                    // The result is handed back to the server thread, so the cache entry is
                    // changed there and not on the worker.
                    server.execute(() -> {
                        if (closed) return;
                        boolean update = !entry.skin.equals(skin);
                        entry.skin = skin;
                        entry.pending = false;
                        entry.refreshAt = System.currentTimeMillis() + 30_000L;
                        if (update) changed.accept(id);
                    });
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    // Failed lookups are retried after a shorter delay.
                    server.execute(() -> {
                        entry.pending = false;
                        entry.refreshAt = System.currentTimeMillis() + 10_000L;
                    });
                }
            });
        }
        // Returns right away, possibly EMPTY or a stale skin until the scheduled lookup finishes.
        return entry.skin;
    }

    /**
     * Dropping the entry forces a fresh lookup on the next get; a lookup still running updates
     * only the removed entry object.
     */
    void invalidate(UUID id) { cache.remove(id); }

    @Override
    public void close() {
        // Results that arrive after this point are discarded by the closed check in the success
        // callback.
        closed = true;
        worker.shutdownNow();
        cache.clear();
    }
}
