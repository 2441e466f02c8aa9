/*
 * Drives the clan and atlas screens the way a player would. Client.type and Client.click act on
 * the open screen, and press waits out the server's action throttle before clicking, then ticks
 * the Host until a condition on the screen or on the saved data holds. The tests check that server
 * replies update the same Screen object instead of opening a new one, that the mandatory clan
 * screen stays open, and that a member sees none of the leader's controls. found seeds a clan by
 * sending the create action directly, and atlasScreen frames an atlas to open the target screen.
 */
package ua.torberia.clans.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Client;
import standin.Host;
import ua.torberia.clans.AtlasItems;
import ua.torberia.clans.AtlasService;
import ua.torberia.clans.ClanData;
import ua.torberia.clans.ClanNetwork;

/** The first player to join is the local client; the screens are driven through standin.Client as a player would. */
class ClientScreensTest {
    /**
     * JUnit makes a new instance for each test method by default, so every test gets its own Host.
     */
    private final Host host = new Host(20261215L);
    /**
     * Time of the last action sent from this class, shared by press, found and the direct sends;
     * the next press waits until 320 ms after it, and in a new instance it starts at 0, so the
     * first press does not wait.
     */
    private long clicked;

    @BeforeEach
    void start() { host.start(); }

    @AfterEach
    void stop() { host.stop(); }

    /**
     * Null when the client has no screen open.
     */
    private static Screen screen() { return Minecraft.getInstance().screen; }

    private ServerPlayer enter(String name) {
        host.join(name);
        host.login(name);
        host.tick(5);
        return host.player(name);
    }

    /**
     * Null while the player is in no clan; callers poll it to see when a create or join has gone
     * through on the server.
     */
    private ClanData.Clan clanOf(String name) { return ClanData.get(host.server()).of(host.player(name).getUUID()); }

    /** Presses a button (null: none) once the server's 300 ms action throttle has passed, then ticks until done holds. */
    private void press(String label, BooleanSupplier done) throws InterruptedException {
        if (label != null) {
            // Math.max keeps the sleep from going negative when more than 320 ms have already
            // passed.
            Thread.sleep(Math.max(0, clicked + 320 - System.currentTimeMillis()));
            // Client.click returns false when no button has that label, and the failure message
            // includes the screen text to show what was there.
            assertTrue(Client.click(label), "no button " + label + " in\n" + Client.screen());
            clicked = System.currentTimeMillis();
        }
        // Checks done before every tick and gives up after 20 seconds of wall-clock time.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(2)) {
            assertTrue(System.currentTimeMillis() < end, "timed out on\n" + Client.screen());
            host.tick(1);
        }
    }

    /** Setup: a player logs in and founds a clan with the action the create button sends (the screen path is u1's). */
    private void found(String player, String name, String tag) throws InterruptedException {
        enter(player);
        // The same payload the create button sends; setting clicked afterwards makes the next
        // press keep its distance from this send.
        PacketDistributor.sendToServerAs(host.player(player), new ClanNetwork.Action("create", name, tag, "secret1", "", 0));
        clicked = System.currentTimeMillis();
        // Ticks until the server has stored the clan for this player.
        press(null, () -> clanOf(player) != null);
    }

    @Test
    void clanScreenCreatesThenAnotherPlayerJoins() throws InterruptedException {
        enter("Alice");
        // The first screen a freshly logged-in player without a clan gets is a ClanScreen.
        Screen screen = assertInstanceOf(ClanScreen.class, screen());
        Client.type(1, "Alpha");
        Client.type(2, "AL");
        Client.type(3, "secret1");
        press("Создать клан", () -> Client.screen().contains("КЛАН ВЫБРАН"));
        // assertSame shows the create reply updated the open screen in place instead of replacing
        // it.
        assertSame(screen, screen());
        assertEquals(List.of("Alpha", "AL"), List.of(clanOf("Alice").name, clanOf("Alice").tag));
        assertTrue(Client.screen().contains("[ AL ]"), Client.screen());
        // Alice leaves before Bob joins, and the screens that follow are then Bob's.
        host.leave("Alice");

        enter("Bob");
        screen = screen();
        // Clicking the tag-and-name entry selects that clan; the password then goes into field 0.
        assertTrue(Client.click("AL | Alpha"));
        Client.type(0, "secret1");
        press("Вступить", () -> Client.screen().contains("КЛАН ВЫБРАН"));
        assertSame(screen, screen());
        assertTrue(Client.screen().contains("Ты вступил в клан «Alpha»"), Client.screen());
        assertEquals("Alpha", clanOf("Bob").name);
    }

    @Test
    void dashboardOpensSendsTaskActionsAndUpdatesInPlace() throws InterruptedException {
        found("Alice", "Alpha", "AL");
        press("Открыть панель клана", () -> screen() instanceof ClanDashboard);
        Screen dashboard = screen();
        Client.type(0, "Build walls");
        // The new task's button label shows its state; pressing it toggles the task, which the
        // next steps check both on screen and in the clan's data.
        press("Добавить", () -> Client.screen().contains("Задача не выполнена: Build walls"));
        press("Задача не выполнена: Build walls", () -> Client.screen().contains("Задача выполнена: Build walls"));
        assertSame(dashboard, screen());
        assertTrue(clanOf("Alice").tasks.getFirst().done());
    }

    @Test
    void atlasTargetScreenChoosesAndUpdatesInPlace() throws InterruptedException {
        found("Alice", "Alpha", "AL");
        // A second clan is needed so that Bravo can be listed as a target.
        found("Bob", "Bravo", "BR");
        ItemFrame frame = atlasScreen();
        Screen screen = screen();
        assertTrue(Client.click("BR | Bravo"));
        press("Подтвердить цель", () -> Client.screen().contains("Цель установлена"));
        assertSame(screen, screen());
        assertTrue(Client.screen().contains("Цель сохранена."), Client.screen());
        // The chosen target is stored with the atlas on the framed item, read back through
        // AtlasService.
        assertEquals(clanOf("Bob").id, AtlasService.get(host.server()).fromStack(frame.getItem()).targetClan);
    }

    /** Binds a blank atlas into a frame beside Alice and shift-uses the framed centre tile. */
    private ItemFrame atlasScreen() {
        host.give("Alice", new ItemStack(AtlasItems.BLANK.get()));
        ItemFrame frame = host.placeFrame(host.player("Alice").blockPosition().offset(1, 1, 0), false);
        // The plain use comes first and the one with the flag set second; the screen check right
        // after shows the second use opens the target screen.
        host.interact("Alice", frame, false);
        host.interact("Alice", frame, true);
        assertInstanceOf(AtlasTargetScreen.class, screen());
        return frame;
    }

    @Test
    void mandatoryClanScreenCannotBeClosed() {
        enter("Alice");
        Screen screen = assertInstanceOf(ClanScreen.class, screen());
        // Closing a mandatory screen leaves the same object open, and it offers no close button.
        Client.close();
        assertFalse(Client.screen().contains("Закрыть"), Client.screen());
        assertSame(screen, screen());
    }

    @Test
    void mandatoryClanScreenReopensOnClientTick() {
        enter("Alice");
        // The screen is cleared from outside; a single tick must bring back the ClanScreen.
        Minecraft.getInstance().setScreen(null);
        host.tick(1);
        assertInstanceOf(ClanScreen.class, screen());
        assertTrue(Client.screen().contains("ВЫБОР ОБЯЗАТЕЛЕН"), Client.screen());
    }

    @Test
    void memberDashboardHasNoLeaderControls() throws InterruptedException {
        ServerPlayer alice = enter("Alice");
        found("Bob", "Bravo", "BR");
        // found's direct send set clicked but this send bypasses press, so the wait past the
        // throttle is done by hand.
        Thread.sleep(320);
        PacketDistributor.sendToServerAs(host.player("Bob"), new ClanNetwork.Action("task_add", "Wood", "", "", "", 0));
        press(null, () -> !clanOf("Bob").tasks.isEmpty());
        // Alice is logged in but has no clan; she joins Bob's clan with the shared password, and
        // clicked is updated so the next press respects the throttle.
        PacketDistributor.sendToServerAs(alice, new ClanNetwork.Action("join", "", "", "secret1", clanOf("Bob").id.toString(), 0));
        clicked = System.currentTimeMillis();
        press(null, () -> clanOf("Alice") != null);
        // The join result is closed first, so the K key opens the dashboard from an empty screen.
        press("Закрыть", () -> screen() == null);
        Client.key("K");
        press(null, () -> screen() instanceof ClanDashboard);
        String shown = Client.screen();
        assertTrue(shown.contains("УЧАСТНИК КЛАНА"), shown);
        // The member's dashboard text must contain none of these leader-only labels.
        for (String control : List.of("field", "Добавить", "Сохранить", "Удалить", "Исключить", "Сменить пароль", "ПАРОЛЬ КЛАНА")) {
            assertFalse(shown.contains(control), control + " in\n" + shown);
        }
        // Members still see the task, but its button is inactive.
        assertTrue(shown.contains("[button Задача не выполнена: Wood] (inactive)"), shown);
    }

    @Test
    void atlasScreenIgnoresAnotherSessionsMenu() throws InterruptedException {
        found("Alice", "Alpha", "AL");
        ItemFrame frame = atlasScreen();
        Screen screen = screen();
        // The atlas id is read from the framed item's tag, so this menu matches the open atlas and
        // differs from it only in its session id.
        UUID atlas = AtlasItems.tag(frame.getItem()).getUUID("id");
        PacketDistributor.sendToPlayer(host.player("Alice"), new ClanNetwork.AtlasMenu(atlas, UUID.randomUUID(), ClanNetwork.NONE,
                "", "", 1, 0, 1, 0, 0, false, 0L, 0L, "", "Чужая сессия", false, true, List.of()));
        // The menu with a foreign session id must leave the same screen open without showing its
        // text.
        assertSame(screen, screen());
        assertFalse(Client.screen().contains("Чужая сессия"));
    }
}
