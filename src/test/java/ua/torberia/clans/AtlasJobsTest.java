/*
 * Drives the island atlas end to end on a started test host. Each scenario first sets up clan
 * Alpha with Alice, because binding an atlas needs an owning clan. It then binds blank atlases by
 * right-click or by placing them in an item frame, runs the timed scan that lifts fog off the
 * locked map, crafts upgrades that grow the tile grid, searches for another clan through the atlas
 * menu packets, runs player and operator commands, checks tooltips and restarts the host. Host
 * actions go in, and results are read back from AtlasService, AtlasData, item tags and the last
 * chat line or payload each player received.
 */
package ua.torberia.clans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Host;

class AtlasJobsTest extends HostTest {
    /**
     * Set by member() at the start of each test; until then bind(), frame() and atlas() would
     * dereference a null player.
     */
    private ServerPlayer alice;
    private ClanData.Clan alpha;

    /**
     * The clan is created before Alice enters, so she arrives as a member of Alpha rather than as
     * a clanless player who is held and blocked.
     */
    private void member() {
        alpha = clan("Alpha", "AL", home(), "Alice");
        alice = enter("Alice");
    }

    /**
     * Puts a fresh blank atlas in the main hand and right-clicks it. The stack read back
     * afterwards is the bound centre tile, because using the blank replaces the hand stack, as the
     * name assertions below show.
     */
    private ItemStack bind() {
        alice.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AtlasItems.BLANK.get()));
        host.use("Alice");
        return alice.getMainHandItem();
    }

    /**
     * The frame goes one block east of and one block above Alice, close enough for host.interact
     * to reach it.
     */
    private ItemFrame frame() { return host.placeFrame(alice.blockPosition().offset(1, 1, 0), false); }

    /**
     * Looks the service up on every call because a restart replaces server, and a service held
     * from before would belong to the stopped server.
     */
    private AtlasData.Atlas atlas(ItemStack tile) { return AtlasService.get(server).fromStack(tile); }

    private String name(ItemStack stack) { return stack.getHoverName().getString(); }

    /**
     * Builds a row-major 3×3 crafting grid and overwrites index 4, the middle slot, so the recipe
     * sees the map surrounded by eight ring items. The eight ring slots share one ItemStack
     * instance from nCopies.
     */
    private ItemStack craft(ItemStack centre, String ring) {
        List<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(ring)))));
        grid.set(4, centre);
        return host.craft(grid);
    }

    @Test
    void blankAtlasBindsLockedFogTiles() {
        member();
        ItemStack centre = bind();
        assertEquals("Атлас островов · А1", name(centre));
        AtlasData.Atlas atlas = atlas(centre);
        assertEquals(alpha.id, atlas.ownerClan);
        // The atlas centre snaps to the 16-block chunk grid: for x = 37 this gives
        // floorDiv(37,16)*16 = 32, and for x = -5 it gives -1*16 = -16.
        assertEquals(Math.floorDiv(alice.blockPosition().getX(), 16) * 16, atlas.x);
        // Tile keys are the grid offset from the centre as "x:z", so a level-1 atlas has only
        // "0:0".
        MapItemSavedData map = server.overworld().getMapData(new MapId(atlas.tiles.get("0:0").map));
        assertTrue(map.locked);
        // Map colours form a 128-wide array indexed column + row*128, so this is column 16 of row
        // 5; before any scanning it holds the fog value AtlasScan computes for that cell.
        assertEquals(AtlasScan.fog(16, 5), map.colors[16 + 5 * 128]);
        assertTrue(lastChat("Alice").endsWith("1×1. Сканирование территории: 01:00:00. Север — вверх."));

        // Placing a blank into a frame binds it as well: it creates a second, separate atlas
        // record and takes the stack out of the hand.
        alice.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AtlasItems.BLANK.get()));
        ItemFrame frame = frame();
        host.interact("Alice", frame, false);
        assertEquals("Атлас островов · А1", name(frame.getItem()));
        assertNotSame(atlas, atlas(frame.getItem()));
        assertTrue(alice.getMainHandItem().isEmpty());

        // In the Nether, use is refused and the blank stays unbound. The record count is still the
        // two overworld atlases.
        alice.teleportTo(server.getLevel(Level.NETHER), 0, 80, 0, 0, 0);
        alice.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AtlasItems.BLANK.get()));
        host.use("Alice");
        assertEquals("Атлас островов работает в обычном мире.", lastChat("Alice"));
        assertTrue(alice.getMainHandItem().is(AtlasItems.BLANK.get()));
        assertEquals(2, AtlasData.get(server).atlases.size());
    }

    @Test
    void scanRevealsRenderedColumnsWithSweep() {
        member();
        alice.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AtlasItems.BLANK.get()));
        ItemFrame frame = frame();
        host.interact("Alice", frame, false);
        AtlasData.Atlas atlas = atlas(frame.getItem());
        AtlasData.Tile tile = atlas.tiles.get("0:0");
        // The end time is read from the item tag before advancing, so the wait below can tell when
        // the framed stack's tag has been rewritten.
        long endsBefore = AtlasItems.tag(frame.getItem()).getLong("scanEndsAt");
        // Advancing 30 moves the scan halfway through its one-hour duration, which the 50%
        // action-bar text below confirms.
        host.command("atlas advance 30 " + atlas.id);
        // The scan runs off-thread, so the test polls. 8192 is half of the 128×128 = 16384 pixels
        // on a map.
        until(() -> tile.revealed == 8192 && AtlasItems.tag(frame.getItem()).getLong("scanEndsAt") != endsBefore);
        assertEquals(atlas.scanStartedAt + atlas.scanDuration, AtlasItems.tag(frame.getItem()).getLong("scanEndsAt"));
        MapItemSavedData map = server.overworld().getMapData(new MapId(tile.map));
        // A map colour byte keeps the base colour id in its upper six bits and brightness in its
        // low two. Masking with 0xFF and shifting right by 2 yields the id, so this waits until
        // the sweep column on row 5 is drawn cyan.
        until(() -> tile.sweep >= 0 && (map.colors[tile.sweep + 5 * 128] & 0xFF) >> 2 == MapColor.COLOR_CYAN.id);
        // Column 10 lies in the revealed half, so it must show the stored terrain colour instead
        // of fog.
        assertEquals(tile.terrain[10 + 5 * 128], map.colors[10 + 5 * 128]);
        // Column 127 is still under fog unless the sweep line happens to sit on it.
        if (tile.sweep != 127) assertEquals(AtlasScan.fog(127, 5), map.colors[127 + 5 * 128]);
        assertTrue(alice.actionBar.getLast().getString().startsWith("Сканирование территории · 50% · 00:"));
    }

    @Test
    void upgradeGrowsAtlasAndHandsOutRing() {
        member();
        ItemStack centre = bind();
        // A precision-mechanism ring around a level-1 centre yields nothing; reaching level 2
        // needs brass ingots.
        assertTrue(craft(centre, "create:precision_mechanism").isEmpty());
        ItemStack expansion = craft(centre, "create:brass_ingot");
        assertEquals(2, AtlasItems.tag(expansion).getInt("level"));
        alice.setItemInHand(InteractionHand.MAIN_HAND, expansion);
        ItemFrame frame = frame();
        // Framing the expansion upgrades the atlas in place. Level 2 is a 3×3 grid of 9 tiles with
        // Б2 as its centre, and the other eight tiles are handed to Alice.
        host.interact("Alice", frame, false);
        AtlasData.Atlas atlas = atlas(frame.getItem());
        assertEquals("Атлас островов · Б2", name(frame.getItem()));
        assertEquals(2, atlas.level);
        assertEquals(9, atlas.tiles.size());
        List<String> ring = new ArrayList<>();
        // Checks the 36 main inventory slots. The eight handed-out tiles include both corners, А1
        // and В3, and the edge tile Б1.
        for (int i = 0; i < 36; i++) if (!alice.getInventory().getItem(i).isEmpty()) ring.add(name(alice.getInventory().getItem(i)));
        assertEquals(8, ring.size());
        assertTrue(ring.containsAll(List.of("Атлас островов · А1", "Атлас островов · В3", "Атлас островов · Б1")));

        ItemStack third = craft(frame.getItem(), "create:precision_mechanism");
        assertEquals(3, AtlasItems.tag(third).getInt("level"));
        // Hotbar slot 8 is selected so the level-3 expansion does not overwrite one of the slots
        // the handed-out tiles filled.
        alice.getInventory().selected = 8;
        alice.setItemInHand(InteractionHand.MAIN_HAND, third);
        host.use("Alice");
        // Level 3 is 5×5 = 25 tiles and the scan lasts three hours; level 1 lasted one.
        assertEquals(3, atlas.level);
        assertEquals(25, atlas.tiles.size());
        assertEquals(3 * AtlasScan.HOUR, atlas.scanDuration);
    }

    @Test
    void targetSearchGivesBearingHistoryAndCooldown() {
        member();
        ItemStack centre = bind();
        AtlasData.Atlas atlas = atlas(centre);
        // Beta's home is 600 blocks due east of the atlas centre, which falls in the 500–1000
        // bucket and reads as east.
        ClanData.Clan beta = clan("Beta", "BE", new BlockPos(atlas.x + 600, 80, atlas.z), "Bob");
        host.command("atlas skip " + atlas.id);
        // The search waits for a finished scan; skip ends it, and the test polls until the service
        // sees it finished.
        until(() -> AtlasService.finished(atlas, System.currentTimeMillis()));
        ItemFrame frame = frame();
        // The first interaction hangs the centre tile in the frame; the second, with the flag set,
        // opens the atlas menu.
        host.interact("Alice", frame, false);
        host.interact("Alice", frame, true);
        ClanNetwork.AtlasMenu menu = last("Alice", ClanNetwork.AtlasMenu.class);
        assertTrue(menu.open() && menu.ready());
        assertEquals(List.of("Beta"), menu.clans().stream().map(ClanNetwork.Entry::name).toList());
        // The menu token must be echoed back with the chosen clan id for the server to act on the
        // choice.
        PacketDistributor.sendToServerAs(alice, new ClanNetwork.AtlasAction(menu.token(), "choose", beta.id, "", 0));
        menu = last("Alice", ClanNetwork.AtlasMenu.class);
        assertEquals("Поиск завершён. Результат сохранён в истории клана.", menu.message());
        assertEquals("Сигнал [BE]: восток, примерно 500–1000 блоков", menu.results().getFirst().message());
        // The cooldown has just started, so less than a minute of SIGNAL_COOLDOWN has passed.
        assertTrue(menu.cooldown() > AtlasScan.SIGNAL_COOLDOWN - 60_000);
        assertEquals(1, AtlasData.get(server).signals.get(alpha.id).history.size());

        // With the tile back in hand and the frame emptied, "atlas signal" opens the clan's
        // history read-only, and the newest result still targets Beta.
        alice.setItemInHand(InteractionHand.MAIN_HAND, frame.getItem());
        frame.setItem(ItemStack.EMPTY);
        assertEquals(1, host.command("Alice", "atlas signal"));
        menu = last("Alice", ClanNetwork.AtlasMenu.class);
        assertTrue(menu.open() && menu.history() && !menu.editable());
        assertEquals(beta.id, menu.results().getFirst().target());
    }

    @Test
    void atlasCommandsForPlayersAndOperators() {
        member();
        AtlasData.Atlas atlas = atlas(bind());
        assertEquals(1, host.command("Alice", "atlas status"));
        assertTrue(lastChat("Alice").startsWith("Атлас " + atlas.id + ": сканирование 0%, осталось "));
        // Players without operator rights get 0 from skip and retry; advance also needs them and
        // rejects 0 minutes.
        assertEquals(0, host.command("Alice", "atlas skip"));
        assertEquals(0, host.command("Alice", "atlas retry"));
        host.op("Alice");
        assertEquals(1, host.command("Alice", "atlas advance 30"));
        assertTrue(lastChat("Alice").startsWith("Атлас " + atlas.id + ": сканирование 50%"));
        assertEquals(0, host.command("Alice", "atlas advance 0"));
        // The console holds no tile, and a UUID with no matching atlas fails with the hint to hold
        // a tile or give the full id.
        assertEquals(0, host.command("atlas skip " + UUID.randomUUID()));
        assertEquals("Возьми часть атласа в руку или укажи его полный UUID.", server.consoleOutput.getLast().getString());
        assertEquals(1, host.command("atlas skip " + atlas.id));
        assertEquals(1.0, AtlasScan.progress(atlas, System.currentTimeMillis()));
        // Retry restarts tile processing. Once the single tile is ready, console status reports
        // one of one schemes prepared.
        assertEquals(1, host.command("Alice", "atlas retry"));
        assertEquals("Повторная обработка частей атласа запущена.", lastChat("Alice"));
        until(() -> atlas.tiles.get("0:0").ready);
        host.command("atlas status");
        assertTrue(server.consoleOutput.getLast().getString().startsWith("Схем подготовлено: 1/1."));
    }

    @Test
    void tooltipsOnTilesAndKits() {
        member();
        ItemStack centre = bind();
        List<String> lines = Host.tooltip(centre);
        AtlasData.Atlas atlas = atlas(centre);
        // The id line shows only the first 8 characters of the UUID, and the level-1 hint spells
        // out the brass ring recipe.
        assertTrue(lines.containsAll(List.of("Атлас " + atlas.id.toString().substring(0, 8), "Центр части: X " + atlas.x + " · Z " + atlas.z,
                "Уровень 1 · центральная часть для улучшения", "Верстак: эта карта в центре, вокруг 8 латунных слитков")), lines.toString());
        // Just after binding, less than the one-hour scan remains, so the formatted time starts
        // with 0.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("Сканирование территории · осталось 0")), lines.toString());
        assertTrue(Host.tooltip(new ItemStack(AtlasItems.BLANK.get())).contains("ПКМ: привязать атлас к этой точке"));
        assertTrue(Host.tooltip(craft(centre, "create:brass_ingot")).contains("Улучшение до уровня 2"));
    }

    @Test
    void clansAtlasesAndHistorySurviveRestart() {
        alpha = clan("Alpha", "AL", home(), "Alice", "Bob");
        alice = enter("Alice");
        act("Alice", "task_add", "Build walls", "", "", "", 0);
        AtlasData.Atlas atlas = atlas(bind());
        // A history result is put straight into AtlasData, so its survival across the restart can
        // be checked without running a search.
        AtlasData.Result result = new AtlasData.Result(UUID.randomUUID(), UUID.randomUUID(), "Beta", "BE", atlas.id, atlas.x, atlas.z, 5L, "Сигнал [BE]: юг");
        AtlasData.get(server).signals.computeIfAbsent(alpha.id, id -> new AtlasData.Signal()).history.put(result.id(), result);
        // The old ClanData is kept so the check below can show a fresh instance was loaded after
        // the restart.
        ClanData before = data();
        host.stop();
        // host.start returns a new server instance, so the field is reassigned before any lookup.
        server = host.start();
        host.join("Watcher");
        assertNotSame(before, data());
        ClanData.Clan clan = data().clan(alpha.id);
        assertEquals(List.of("Alpha", "AL", home()), List.of(clan.name, clan.tag, clan.home));
        assertEquals(List.of("Alice", "Bob"), clan.members.values().stream().map(ClanData.Member::name).toList());
        assertEquals("Build walls", clan.tasks.getFirst().text());
        // The stored salt and hash still verify "secret1" after the reload.
        assertTrue(ClanPasswords.matches("secret1", clan.salt, clan.passwordHash));
        AtlasData.Atlas loaded = AtlasData.get(server).atlases.get(atlas.id);
        assertEquals(List.of(atlas.x, atlas.z, 1, alpha.id), List.of(loaded.x, loaded.z, loaded.level, loaded.ownerClan));
        assertEquals(atlas.scanStartedAt, loaded.scanStartedAt);
        assertTrue(server.overworld().getMapData(new MapId(loaded.tiles.get("0:0").map)).locked);
        assertEquals(result, AtlasData.get(server).signals.get(alpha.id).history.get(result.id()));
        ServerPlayer back = enter("Alice");
        assertEquals("AL | Alice", back.getDisplayName().getString());
        // Alice's main hand still holds the centre tile, which resolves to the reloaded record by
        // equality, not by identity.
        assertEquals(loaded, atlas(back.getMainHandItem()));
    }
}
