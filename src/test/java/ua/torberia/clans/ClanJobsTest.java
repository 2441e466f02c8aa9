/*
 * Covers the clan side of the mod: startup registration and shutdown, the hold placed on logged-in
 * players without a clan, the paged clan list, creating a clan on a free island, joining by
 * password, dashboard contents and pushes, leader-only task edits, kicks, password changes, the
 * clan map survey, respawn and a pluggable session check. Players act through act(...), which
 * sends the generic action payload with four text fields, a target id and an int. Results are read
 * from the last payload of a given type in the player's inbox. Island search, password checks and
 * the map survey finish asynchronously, so the tests poll with until.
 */
package ua.torberia.clans;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.mojang.authlib.properties.Property;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

import standin.Host;

class ClanJobsTest extends HostTest {
    /**
     * Where a player stands after being sent to a block: the centre of the block in x and z, and
     * its floor in y. It is compared directly with at(player).
     */
    private static List<Double> at(BlockPos pos) { return List.of(pos.getX() + 0.5, (double) pos.getY(), pos.getZ() + 0.5); }

    private static List<Double> at(ServerPlayer player) { return List.of(player.position().x, player.position().y, player.position().z); }

    @Test
    void startRegistersAndStartsServices() {
        for (String item : List.of("island_atlas", "atlas_expansion")) {
            assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("torberia_clans", item)));
        }
        assertTrue(BuiltInRegistries.RECIPE_SERIALIZER.containsKey(ResourceLocation.fromNamespaceAndPath("torberia_clans", "atlas_upgrade")));
        assertTrue(Host.toolsTab.stream().anyMatch(stack -> stack.is(AtlasItems.BLANK.get())));
        for (String type : List.of("atlas_menu", "view", "dashboard", "map")) {
            assertTrue(PayloadRegistrar.TO_CLIENT.containsKey(ResourceLocation.fromNamespaceAndPath("torberia_clans", type)), type);
        }
        for (String type : List.of("atlas_action", "action")) {
            assertTrue(PayloadRegistrar.TO_SERVER.containsKey(ResourceLocation.fromNamespaceAndPath("torberia_clans", type)), type);
        }
        // With no atlases, console status reports 0/0, while "clan" from the console returns 0.
        assertEquals(1, host.command("atlas status"));
        assertTrue(server.consoleOutput.getLast().getString().startsWith("Схем подготовлено: 0/0"));
        assertEquals(0, host.command("clan"));
        assertNotNull(ClanService.get(server));
        assertNotNull(AtlasService.get(server));
        // Stopping the host clears both services, so a lookup on the old server returns null.
        host.stop();
        assertNull(ClanService.get(server));
        assertNull(AtlasService.get(server));
    }

    @Test
    void loggedInClanlessPlayerIsHeldAndBlocked() {
        ServerPlayer alice = enter("Alice");
        ClanNetwork.View view = last("Alice", ClanNetwork.View.class);
        assertTrue(view.mandatory());
        List<Double> anchor = at(alice);
        // The held player is put back at the anchor after one tick, whatever the move.
        host.move("Alice", anchor.get(0) + 4, anchor.get(1) + 3, anchor.get(2));
        host.tick(1);
        assertEquals(anchor, at(alice));
        BlockPos below = alice.blockPosition().below();
        assertFalse(host.breakBlock("Alice", below));
        assertFalse(host.block(below).isAir());
        assertFalse(host.rightClickBlock("Alice", below));
        assertFalse(host.attack("Alice", host.player("Watcher")));
        assertFalse(host.chat("Alice", "hi"));
        assertFalse(host.damage("Alice", 5));
        host.give("Alice", new ItemStack(AtlasItems.BLANK.get()));
        host.use("Alice");
        assertTrue(AtlasData.get(server).atlases.isEmpty());
        // Breaking, using, attacking, chatting, taking damage, tossing items and binding an atlas
        // are all refused. Only "clan" is allowed, and it sends exactly one new payload.
        assertFalse(host.toss("Alice"));
        assertEquals(0, host.command("Alice", "atlas status"));
        assertEquals("Сначала создай клан или вступи в существующий.", lastChat("Alice"));
        int payloads = alice.inbox.size();
        assertEquals(1, host.command("Alice", "clan"));
        assertEquals(payloads + 1, alice.inbox.size());

        // Watcher is present but was not taken through enter, so it gets no payloads and is
        // neither held nor muted.
        ServerPlayer watcher = host.player("Watcher");
        assertTrue(watcher.inbox.isEmpty());
        host.move("Watcher", anchor.get(0) + 4, anchor.get(1), anchor.get(2));
        host.tick(1);
        assertEquals(anchor.get(0) + 4, watcher.position().x);
        assertTrue(host.chat("Watcher", "hi"));
    }

    @Test
    void clanListPagesSixByName() {
        for (String name : List.of("Gamma", "alpha", "Beta", "Delta", "epsilon", "Zeta", "Eta")) {
            clan(name, name.substring(0, 3).toUpperCase(), home(), name + "Owner");
        }
        enter("Bob");
        assertEquals(1, host.command("Bob", "clan"));
        ClanNetwork.View view = last("Bob", ClanNetwork.View.class);
        // Names sort without regard to case and six fit on a page, so seven clans give two pages
        // with Zeta alone on the second.
        assertEquals(List.of("alpha", "Beta", "Delta", "epsilon", "Eta", "Gamma"), view.clans().stream().map(ClanNetwork.Entry::name).toList());
        assertEquals(2, view.pages());
        assertEquals(7, view.total());
        act("Bob", "list", "", "", "", "", 1);
        view = last("Bob", ClanNetwork.View.class);
        assertEquals(1, view.page());
        assertEquals(List.of("Zeta"), view.clans().stream().map(ClanNetwork.Entry::name).toList());
        // A page past the end is clamped to the last page, 1.
        act("Bob", "list", "", "", "", "", 9);
        assertEquals(1, last("Bob", ClanNetwork.View.class).page());
    }

    @Test
    void createClanOnFreeIsland() {
        ServerPlayer alice = enter("Alice");
        act("Alice", "create", " Северяне ", "SEV", "secret1", "", 0);
        // Surrounding spaces are trimmed from the name, and the reply comes before the island
        // search finishes.
        assertEquals("Ищем свободный остров в радиусе 5000 блоков…", last("Alice", ClanNetwork.View.class).message());
        until(() -> data().of(alice.getUUID()) != null);
        ClanData.Clan clan = data().of(alice.getUUID());
        assertEquals("Северяне", clan.name);
        BlockPos home = clan.home;
        // The squared distance is computed in long so that large coordinates cannot overflow int.
        assertTrue((long) home.getX() * home.getX() + (long) home.getZ() * home.getZ() <= 5000L * 5000L);
        // The home needs a solid 3×3 floor below it and three blocks of air above each floor
        // block.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            assertFalse(host.block(home.offset(dx, -1, dz)).isAir());
            for (int dy = 0; dy < 3; dy++) assertTrue(host.block(home.offset(dx, dy, dz)).isAir());
        }
        ClanNetwork.View done = last("Alice", ClanNetwork.View.class);
        assertTrue(done.done());
        assertEquals(List.of("Северяне", "SEV", home.getX(), home.getY(), home.getZ()),
                List.of(done.ownName(), done.ownTag(), done.homeX(), done.homeY(), done.homeZ()));
        assertEquals(at(home), at(alice));
        assertEquals(home, alice.getRespawnPosition());
        assertEquals("SEV | Alice", alice.getDisplayName().getString());
        // After the clan is created the hold is lifted, so a five-block move sticks.
        host.move("Alice", home.getX() + 5, home.getY(), home.getZ());
        host.tick(1);
        assertEquals(home.getX() + 5, alice.position().x);
        // An AuthMe logout during the search ends it; after logging in again the player is no longer busy.
        enter("Bob");
        ServerPlayer carol = enter("Carol");
        act("Bob", "create", "Bravo", "BR", "secret1", "", 0);
        act("Carol", "create", "Charlie", "CH", "secret1", "", 0);
        host.logout("Bob");
        until(() -> data().of(carol.getUUID()) != null);
        host.login("Bob");
        act("Bob", "list", "", "", "", "", 0);
        assertFalse(last("Bob", ClanNetwork.View.class).busy());
    }

    @Test
    void joinWithPasswordTagsAndTellsDashboards() {
        ClanData.Clan clan = clan("Alpha", "AL", home(), "Alice");
        enter("Alice");
        act("Alice", "dashboard", "", "", "", "", 0);
        ServerPlayer bob = enter("Bob");
        act("Bob", "join", "", "", "secret1", clan.id, 0);
        // The password check is asynchronous, so right after the request Bob is not yet a member.
        assertNull(data().of(bob.getUUID()));
        assertEquals("Проверяем пароль клана…", last("Bob", ClanNetwork.View.class).message());
        until(() -> data().of(bob.getUUID()) == clan);
        ClanNetwork.View view = last("Bob", ClanNetwork.View.class);
        assertTrue(view.done());
        assertEquals("Ты вступил в клан «Alpha»", view.message());
        // On success Bob is teleported to the clan home and tagged, and Alice's counts rise to two
        // members, both online.
        assertEquals(at(clan.home), at(bob));
        assertEquals("AL | Bob", bob.getDisplayName().getString());
        ClanNetwork.Dashboard dashboard = last("Alice", ClanNetwork.Dashboard.class);
        assertEquals("В клан вступил Bob", dashboard.message());
        assertEquals(2, dashboard.memberCount());
        assertEquals(2, dashboard.onlineCount());
        // An AuthMe logout during the password check ends it; after logging in again the player is no longer busy.
        enter("Carol");
        ServerPlayer dave = enter("Dave");
        act("Carol", "join", "", "", "secret1", clan.id, 0);
        act("Dave", "join", "", "", "secret1", clan.id, 0);
        host.logout("Carol");
        until(() -> data().of(dave.getUUID()) == clan);
        host.login("Carol");
        act("Carol", "list", "", "", "", "", 0);
        assertFalse(last("Carol", ClanNetwork.View.class).busy());
    }

    @Test
    void c6c20DashboardListsMembersOnlineTasksAndSkins() {
        ClanData.Clan clan = clan("Alpha", "AL", home(), "Zoe", "Bob", "Carol");
        data().addTask(clan, "Build walls");
        // The textures property supplies the skin value and signature, which the dashboard passes
        // on as a Skin.
        host.join("Zoe").getGameProfile().getProperties().put("textures", new Property("textures", "skin", "signed"));
        host.login("Zoe");
        host.tick(5);
        enter("Bob");
        act("Zoe", "dashboard", "", "", "", "", 0);
        ClanNetwork.Dashboard view = last("Zoe", ClanNetwork.Dashboard.class);
        assertTrue(view.open() && view.leader());
        // Members keep clan order, not alphabetical order. Offline Carol is reported not online
        // and gets Skin.EMPTY.
        assertEquals(List.of("Zoe", "Bob", "Carol"), view.members().stream().map(ClanNetwork.Member::name).toList());
        assertEquals(List.of(true, true, false), view.members().stream().map(ClanNetwork.Member::online).toList());
        assertEquals(new ClanNetwork.Skin("skin", "signed"), view.members().getFirst().skin());
        assertEquals(ClanNetwork.Skin.EMPTY, view.members().getLast().skin());
        assertEquals(List.of(3, 2, 1), List.of(view.memberCount(), view.onlineCount(), view.memberPages()));
        assertEquals(List.of("Build walls"), view.tasks().stream().map(ClanNetwork.Task::text).toList());
        assertEquals(clan.home, new BlockPos(view.homeX(), view.homeY(), view.homeZ()));
        assertEquals(clan.id, last("Zoe", ClanNetwork.MapImage.class).clan());
        // Bob asks for member page 4 but gets page 0, the only page. He is not the leader.
        act("Bob", "refresh", "", "", "", "", 4);
        view = last("Bob", ClanNetwork.Dashboard.class);
        assertFalse(view.leader());
        assertEquals(0, view.memberPage());
    }

    @Test
    void leaderManagesTasksOthersAreRefused() {
        ClanData.Clan clan = clan("Alpha", "AL", home(), "Alice", "Bob");
        enter("Alice");
        enter("Bob");
        // Bob opens the dashboard so he hears the task-list push caused by Alice's edits.
        act("Bob", "dashboard", "", "", "", "", 0);
        act("Alice", "task_add", "Build walls", "", "", "", 0);
        assertEquals("Build walls", clan.tasks.getFirst().text());
        ClanNetwork.Dashboard heard = last("Bob", ClanNetwork.Dashboard.class);
        assertEquals("Список задач обновлён", heard.message());
        assertEquals(1, heard.tasks().size());
        var task = clan.tasks.getFirst().id();
        act("Alice", "task_edit", "Build towers", "", "", task, 0);
        // The second text field set to "done" marks the task finished. Edit and toggle change the
        // same task id in place.
        act("Alice", "task_toggle", "", "done", "", task, 0);
        assertEquals(new ClanData.Task(task, "Build towers", true), clan.tasks.getFirst());
        // Only the leader may delete; Bob's attempt is answered with a refusal and the list keeps
        // its one task.
        act("Bob", "task_delete", "", "", "", task, 0);
        assertEquals("Только глава может менять задачи и состав клана.", last("Bob", ClanNetwork.Dashboard.class).message());
        assertEquals(1, clan.tasks.size());
        act("Alice", "task_delete", "", "", "", task, 0);
        assertTrue(clan.tasks.isEmpty());
    }

    @Test
    void kickSendsMemberBackToChoose() {
        ClanData.Clan clan = clan("Alpha", "AL", home(), "Alice", "Bob");
        enter("Alice");
        ServerPlayer bob = enter("Bob");
        assertEquals("AL | Bob", bob.getDisplayName().getString());
        // Bob is moved 40 blocks off first so that the teleport back to spawn on kick can be seen.
        host.move("Bob", spawn().getX() + 40, 90, spawn().getZ());
        act("Alice", "dashboard", "", "", "", "", 0);
        act("Alice", "kick", "", "", "", bob.getUUID(), 0);
        assertNull(data().of(bob.getUUID()));
        assertEquals("Bob исключён из клана", last("Alice", ClanNetwork.Dashboard.class).message());
        // A kick removes the tag prefix and the scoreboard team, sets respawn to spawn and holds
        // Bob there again.
        assertEquals("Bob", bob.getDisplayName().getString());
        assertNull(server.getScoreboard().getPlayersTeam("Bob"));
        assertEquals(at(spawn()), at(bob));
        assertEquals(spawn(), bob.getRespawnPosition());
        ClanNetwork.View view = last("Bob", ClanNetwork.View.class);
        assertTrue(view.mandatory());
        assertEquals("Глава исключил тебя из клана. Выбери команду.", view.message());
        host.move("Bob", spawn().getX() + 40, 90, spawn().getZ());
        host.tick(1);
        assertEquals(at(spawn()), at(bob));
        assertEquals(1, clan.members.size());
    }

    @Test
    void passwordChangeRefusesJoinCheckedAgainstTheOldOne() {
        ClanData.Clan clan = clan("Alpha", "AL", home(), "Alice");
        enter("Alice");
        ServerPlayer bob = enter("Bob");
        act("Alice", "password", "", "", "newpass1", "", 0);
        // Bob still sends "secret1" after the leader has changed it; the join is refused with a
        // request for the new password.
        act("Bob", "join", "", "", "secret1", clan.id, 0);
        until(() -> !last("Bob", ClanNetwork.View.class).busy());
        assertEquals("Глава изменил пароль. Введи новый пароль клана.", last("Bob", ClanNetwork.View.class).message());
        assertNull(data().of(bob.getUUID()));
        assertEquals("Пароль изменён. Передай его будущим участникам.", last("Alice", ClanNetwork.Dashboard.class).message());
        // Each change raises passwordVersion, so one change gives 1.
        assertEquals(1, clan.passwordVersion);
        assertTrue(ClanPasswords.matches("newpass1", clan.salt, clan.passwordHash));
    }

    @Test
    void clanMapSurveyReachesTheDashboard() {
        ClanData.Clan clan = clan("Alpha", "AL", home(), "Alice");
        enter("Alice");
        // The marker descends from y 255 until the block below it is solid, then snow is placed on
        // that surface, ten blocks east and two south of home.
        BlockPos marker = new BlockPos(clan.home.getX() + 10, 255, clan.home.getZ() + 2);
        while (host.block(marker.below()).isAir()) marker = marker.below();
        server.overworld().setBlock(marker, Blocks.SNOW_BLOCK.defaultBlockState(), 3);
        act("Alice", "dashboard", "", "", "", "", 0);
        // The survey runs asynchronously. Only this 64-wide image cell turns snow-coloured, while
        // its neighbours on either axis do not, so one pixel maps to the marker's column.
        until(() -> last("Alice", ClanNetwork.MapImage.class).colors()[32 * 64 + 34] != 0);
        int[] colors = last("Alice", ClanNetwork.MapImage.class).colors();
        // The image holds RGB values at normal brightness, not map colour bytes.
        int snow = MapColor.SNOW.calculateRGBColor(MapColor.Brightness.NORMAL);
        assertEquals(snow, colors[32 * 64 + 34]);
        assertNotEquals(snow, colors[32 * 64 + 33]);
        assertNotEquals(snow, colors[33 * 64 + 34]);
        assertArrayEquals(clan.map, colors);
    }

    @Test
    void respawnReappliesTagOrAsksToChoose() {
        clan("Alpha", "AL", home(), "Alice");
        enter("Alice");
        enter("Bob");
        ServerPlayer alice = host.respawn("Alice");
        assertEquals("AL | Alice", alice.getDisplayName().getString());
        // After respawn, a member's tag is reapplied, while a clanless player is again shown the
        // mandatory choice.
        ServerPlayer bob = host.respawn("Bob");
        ClanNetwork.View view = last("Bob", ClanNetwork.View.class);
        assertTrue(view.mandatory());
        assertTrue(ClanService.get(server).mustChoose(bob));
    }

    @Test
    void installedSessionCheckReplacesAuthMe() {
        // The installed predicate accepts only Bob's id, so he counts as logged in and is held
        // without host.login.
        AuthMeBridgeAccess.install(player -> player.equals(id("Bob")));
        ServerPlayer bob = host.join("Bob");
        host.tick(5);
        assertTrue(last("Bob", ClanNetwork.View.class).mandatory());
        // With the check removed, Bob's actions send nothing back until host.login, after which
        // the list reply arrives.
        AuthMeBridgeAccess.install(null);
        int payloads = bob.inbox.size();
        act("Bob", "list", "", "", "", "", 0);
        assertEquals(payloads, bob.inbox.size());
        host.login("Bob");
        act("Bob", "list", "", "", "", "", 0);
        assertEquals(payloads + 1, bob.inbox.size());
    }
}
