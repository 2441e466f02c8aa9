/*
 * Base class for the clan tests. Before each test it starts a fresh Host server and joins a first
 * player. Helpers log players in, send clan actions, read what the server sent back and write
 * clans straight into the saved data. act spaces each player's actions so the server's throttle
 * never drops one, and until keeps ticking the server while asynchronous work finishes. Every clan
 * made by clan gets the same password, so join tests can send it without looking it up.
 */
package ua.torberia.clans;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.Host;

/** One island world per test. "Watcher" joins first, so it is the local client and takes the client screens. */
abstract class HostTest {
    /**
     * Reassigned by startHost before every test; subclasses reach the world's ClanData through
     * server.
     */
    Host host;
    MinecraftServer server;
    /**
     * Per-player time of the last action act sent, in epoch milliseconds; a name with no entry
     * counts as 0, so a player's first action never waits.
     */
    private final Map<String, Long> sent = new HashMap<>();

    @BeforeEach
    void startHost() {
        // A fixed seed keeps the generated islands, and so spawn() and home(), the same on every
        // run.
        host = new Host(20261215L);
        server = host.start();
        host.join("Watcher");
    }

    @AfterEach
    void stopHost() {
        // The bridge is reset to null before stopping; stop runs only while server() is non-null,
        // because a test such as the saved-data load stops the host itself.
        AuthMeBridgeAccess.install(null);
        if (host.server() != null) host.stop();
    }

    /** Joins and logs in through AuthMe; five ticks let the clan service see the login. */
    ServerPlayer enter(String name) {
        host.join(name);
        host.login(name);
        host.tick(5);
        return host.player(name);
    }

    /** Ticks until async work (hashing, island search, rendering) is done. */
    void until(BooleanSupplier done) {
        // Twenty-second wall-clock limit. The condition is checked before each tick, so one that
        // already holds costs no tick, and the 2 ms sleep gives background threads time between
        // ticks.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            host.tick(1);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked so that callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    /** A clan action as the client's buttons send it, spaced past the service's 300 ms throttle. */
    void act(String name, String kind, String text, String tag, String password, Object clan, int page) {
        // Example: last action at t=1000 and now t=1100 gives wait 1000+320-1100=220 ms; the 20 ms
        // above the 300 ms throttle absorbs timer jitter, and a first action gives a negative wait
        // and does not sleep.
        long wait = sent.getOrDefault(name, 0L) + 320 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Recorded after any sleep, so the next call measures from the moment this action actually
        // went out.
        sent.put(name, System.currentTimeMillis());
        // String.valueOf lets callers pass a UUID, a String or the empty string as the clan
        // argument.
        PacketDistributor.sendToServerAs(host.player(name), new ClanNetwork.Action(kind, text, tag, password, String.valueOf(clan), page));
    }

    <T> T last(String name, Class<T> type) {
        List<?> inbox = host.player(name).inbox;
        // Walks the inbox from the newest end, so the result is the most recent payload of that
        // type, or null if none has arrived.
        for (int i = inbox.size() - 1; i >= 0; i--) if (type.isInstance(inbox.get(i))) return type.cast(inbox.get(i));
        return null;
    }

    String lastChat(String name) {
        List<Component> messages = host.player(name).messages;
        // Empty string when the player has had no chat message yet.
        return messages.isEmpty() ? "" : messages.getLast().getString();
    }

    ClanData data() { return ClanData.get(server); }

    static UUID id(String name) {
        // The offline-mode player UUID scheme, which lets a test compute a player's id from the
        // name alone.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A clan already in the world's data, password "secret1"; its members log in afterwards. */
    ClanData.Clan clan(String name, String tag, BlockPos home, String owner, String... members) {
        // The int argument comes from name.hashCode(), so the same name always gives the same
        // value.
        byte[] salt = ClanPasswords.salt();
        ClanData.Clan clan = new ClanData.Clan(UUID.randomUUID(), name, tag, id(owner), salt, ClanPasswords.hash("secret1", salt),
                name.hashCode(), home);
        // Written directly into ClanData rather than sent as actions, so no login, throttle or
        // asynchronous work is involved; the owner is registered first and the other members
        // follow in order.
        data().create(clan, owner);
        for (String member : members) data().add(clan, id(member), member);
        return clan;
    }

    /** A home on the spawn island, away from the spawn point itself. */
    BlockPos home() { return spawn().offset(8, 0, 8); }

    BlockPos spawn() { return server.overworld().getSharedSpawnPos(); }
}
