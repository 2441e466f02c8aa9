/*
 * Checks the size limits built into ClanNetwork's payload codecs. The builders fill payloads with
 * strings and lists either at a limit or one past it. fits sends such a payload to a player and
 * expects an equal decoded copy in the inbox, while refused expects the send to throw. Limits that
 * the record constructors can't reach are tested by writing bytes by hand into a buffer and
 * calling a codec's decode on it.
 */
package ua.torberia.clans;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** Payloads go through the registered codecs: each send encodes and decodes a copy. */
class PayloadCodecTest extends HostTest {
    private static final UUID ID = UUID.randomUUID();
    /**
     * An entry whose name and tag are 32 and 8 characters long; the fits cases show the codec
     * accepts these lengths.
     */
    private static final ClanNetwork.Entry ENTRY = new ClanNetwork.Entry(ID, "c".repeat(32), "t".repeat(8), 5);

    /**
     * The clans argument sets both the count field and the number of copies of ENTRY in the list.
     */
    private static ClanNetwork.View view(String message, int clans) {
        return new ClanNetwork.View(true, false, false, message, 0, 1, clans, "", "", 0, 0, 0, Collections.nCopies(clans, ENTRY));
    }

    private static ClanNetwork.Dashboard dashboard(int members, int tasks) {
        // Every member carries skin strings of 16384 and 4096 characters; dashboard(8, 64) fitting
        // shows these lengths pass.
        ClanNetwork.Member member = new ClanNetwork.Member(ID, "m".repeat(16), true, true, new ClanNetwork.Skin("v".repeat(16384), "s".repeat(4096)));
        return new ClanNetwork.Dashboard(ID, "", "", true, false, "", true, 0, 0, 0, 0, 1, members, members,
                Collections.nCopies(members, member), Collections.nCopies(tasks, new ClanNetwork.Task(ID, "я".repeat(160), false)));
    }

    private static ClanNetwork.AtlasMenu menu(int clans, int results) {
        // Each result carries a 240-character text, so menu(4, 4) also exercises that string
        // limit.
        ClanNetwork.AtlasResult result = new ClanNetwork.AtlasResult(ID, ID, "", "", "r".repeat(240), 1L, ID, 0, 0);
        return new ClanNetwork.AtlasMenu(ID, ID, ID, "", "", 1, 0, 1, clans, 0, false, 0L, 0L, "", "", true, false,
                Collections.nCopies(clans, ENTRY), true, true, 0, 1, results, results, Collections.nCopies(results, result));
    }

    private void fits(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
        // Equality after the round trip shows every field survived both encode and decode.
        assertEquals(payload, player.inbox.getLast());
    }

    private void refused(ServerPlayer player, CustomPacketPayload payload) {
        assertThrows(IllegalArgumentException.class, () -> PacketDistributor.sendToPlayer(player, payload));
    }

    @Test
    void stringsStopAtTheirLimits() {
        ServerPlayer alice = host.join("Alice");
        fits(alice, view("я".repeat(240), 0));
        // 240 characters pass and 241 are refused.
        refused(alice, view("я".repeat(241), 0));
        // Client-to-server actions are checked too: a 65-character password is refused, while a
        // 160-character task text is accepted.
        assertThrows(IllegalArgumentException.class, () -> PacketDistributor.sendToServerAs(alice,
                new ClanNetwork.Action("create", "", "", "p".repeat(65), "", 0)));
        assertDoesNotThrow(() -> PacketDistributor.sendToServerAs(alice, new ClanNetwork.Action("task_add", "я".repeat(160), "", "", "", 0)));

        RegistryFriendlyByteBuf longKind = new RegistryFriendlyByteBuf();
        // Action fields in wire order: kind, text, tag, password, clan, page. The kind is written
        // under a cap of 100 but holds 13 characters, so decode throwing shows the codec's own
        // kind limit is lower.
        longKind.writeUtf("k".repeat(13), 100).writeUtf("", 160).writeUtf("", 8).writeUtf("", 64).writeUtf("", 36).writeVarInt(0);
        assertThrows(IllegalArgumentException.class, () -> ClanNetwork.Action.CODEC.decode(longKind));
        RegistryFriendlyByteBuf longQuery = new RegistryFriendlyByteBuf();
        // AtlasAction wire order: UUID, kind, UUID, query, page. A 33-character query must make
        // decode throw.
        longQuery.writeUUID(ID).writeUtf("list", 8).writeUUID(ID).writeUtf("q".repeat(33), 100).writeVarInt(0);
        assertThrows(IllegalArgumentException.class, () -> ClanNetwork.AtlasAction.CODEC.decode(longQuery));
    }

    @Test
    void listsStopAtTheirCaps() {
        ServerPlayer alice = host.join("Alice");
        // Caps shown here: 6 view entries, 8 members, 64 tasks, and 4 clans and 4 results in a
        // menu; one more of any of them is refused.
        fits(alice, view("", 6));
        refused(alice, view("", 7));
        fits(alice, dashboard(8, 64));
        refused(alice, dashboard(9, 0));
        refused(alice, dashboard(0, 65));
        fits(alice, menu(4, 4));
        refused(alice, menu(5, 0));
        refused(alice, menu(0, 5));

        RegistryFriendlyByteBuf negative = new RegistryFriendlyByteBuf();
        // A View written field by field, ending in a list count of -1; decode must throw rather
        // than try to build a list of negative size.
        negative.writeBoolean(true).writeBoolean(false).writeBoolean(false).writeUtf("", 240).writeVarInt(0).writeVarInt(1)
                .writeVarInt(0).writeUtf("", 32).writeUtf("", 8).writeInt(0).writeInt(0).writeInt(0).writeVarInt(-1);
        assertThrows(IllegalArgumentException.class, () -> ClanNetwork.View.CODEC.decode(negative));
    }
}
