package ua.torberia.clans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.Test;

class ClanRulesTest extends HostTest {
    private String message(String name) { return last(name, ClanNetwork.View.class).message(); }

    @Test
    void creationChecksNameTagPasswordAndUniqueness() {
        clan("Alpha", "AL", home(), "Alice");
        List<String> players = List.of("Bob", "Carol", "Dave");
        players.forEach(this::enter);
        String name = "Название: 3–32 символа, буквы, цифры, пробел, _ или -";
        String tag = "Тег: 2–8 символов, буквы, цифры, _ или -";
        String password = "Пароль должен содержать от 4 до 64 символов";
        List<List<String>> cases = List.of(
                List.of("ab", "TG", "secret1", name),
                List.of("x".repeat(33), "TG", "secret1", name),
                List.of("Bad!name", "TG", "secret1", name),
                List.of("Good", "T", "secret1", tag),
                List.of("Good", "T.G", "secret1", tag),
                List.of("Good", "T G", "secret1", tag),
                List.of("Good", "TG", "abc", password),
                List.of("Good", "TG", "abc\u0001d", password),
                List.of(" ＡＬＰＨＡ ", "TG", "secret1", "Такое название уже занято"),
                List.of("Good", "al", "secret1", "Такой тег уже занят"),
                List.of("Півн-ч_ 1" + "я".repeat(23), "ТЕГ_-123", "p".repeat(64), "Ищем свободный остров в радиусе 5000 блоков…"));
        for (int i = 0; i < cases.size(); i++) {
            List<String> c = cases.get(i);
            String player = players.get(i % players.size());
            act(player, "create", c.get(0), c.get(1), c.get(2), "", 0);
            assertEquals(c.get(3), message(player), c.toString());
        }
    }

    @Test
    void joinRefusesFullClanAndLocksOutWrongPasswords() throws InterruptedException {
        ClanData.Clan full = clan("Full", "FL", home(), "Ann", "M1", "M2", "M3", "M4");
        ClanData.Clan alpha = clan("Alpha", "AL", home(), "Alice");
        enter("Bob");
        act("Bob", "join", "", "", "secret1", full.id, 0);
        assertEquals("Клан заполнен: максимум 5 игроков, включая главу.", message("Bob"));
        for (int i = 1; i <= 5; i++) {
            act("Bob", "join", "", "", "wrong" + i, alpha.id, 0);
            until(() -> !last("Bob", ClanNetwork.View.class).busy());
            assertEquals("Неверный пароль клана", message("Bob"));
            if (i == 1) {
                act("Bob", "join", "", "", "secret1", alpha.id, 0);
                assertEquals("Слишком много попыток. Подожди немного.", message("Bob"));
            }
            Thread.sleep(1050);
        }
        act("Bob", "join", "", "", "secret1", alpha.id, 0);
        assertEquals("Слишком много попыток. Подожди немного.", message("Bob"));
        assertNull(data().of(id("Bob")));
    }

    @Test
    void leaderCannotBeKickedAndTasksAreBounded() {
        ClanData.Clan clan = clan("Alpha", "AL", home(), "Alice", "Bob");
        enter("Alice");
        String text = "Текст задачи должен содержать от 1 до 160 символов.";
        act("Alice", "task_add", "   ", "", "", "", 0);
        assertEquals(text, last("Alice", ClanNetwork.Dashboard.class).message());
        act("Alice", "task_add", "a\u0007b", "", "", "", 0);
        assertEquals(text, last("Alice", ClanNetwork.Dashboard.class).message());
        act("Alice", "task_add", "t".repeat(160), "", "", "", 0);
        assertEquals(1, clan.tasks.size());
        act("Alice", "task_edit", "new", "", "", UUID.randomUUID(), 0);
        assertEquals("Эта задача уже недоступна.", last("Alice", ClanNetwork.Dashboard.class).message());
        while (clan.tasks.size() < 64) data().addTask(clan, "filler");
        act("Alice", "task_add", "one more", "", "", "", 0);
        assertEquals("В списке уже 64 задачи. Удали ненужные.", last("Alice", ClanNetwork.Dashboard.class).message());
        assertEquals(64, clan.tasks.size());
        act("Alice", "kick", "", "", "", id("Alice"), 0);
        assertEquals("Выбери участника клана. Главу исключить нельзя.", last("Alice", ClanNetwork.Dashboard.class).message());
        assertEquals(2, clan.members.size());
    }

    @Test
    void duplicateMembershipInSavedClansFailsTheLoad() {
        ListTag clans = new ListTag();
        for (String name : List.of("Alpha", "Beta")) {
            CompoundTag member = new CompoundTag();
            member.putUUID("id", id("Alice"));
            member.putString("name", "Alice");
            ListTag members = new ListTag();
            members.add(member);
            CompoundTag clan = new CompoundTag();
            clan.putUUID("id", UUID.randomUUID());
            clan.putString("name", name);
            clan.putUUID("owner", id("Alice"));
            clan.put("members", members);
            clans.add(clan);
        }
        CompoundTag root = new CompoundTag();
        root.put("clans", clans);
        var world = server.world();
        host.stop();
        world.saved.put("minecraft:overworld/torberia_clans", root);
        Throwable thrown = assertThrows(Throwable.class, host::start);
        while (thrown.getCause() != null) thrown = thrown.getCause();
        assertEquals("Duplicate clan membership in saved data", thrown.getMessage());
    }
}
