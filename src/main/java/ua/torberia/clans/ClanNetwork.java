/*
 * Defines the clan mod's network payloads and wires each one to its handler. Payloads sent to the
 * client (AtlasMenu, View, Dashboard, MapImage) are passed to replaceable static consumers, which
 * do nothing until client code assigns them. Payloads sent to the server (AtlasAction, Action) are
 * routed to AtlasService or ClanService for the sending player. Each payload record has a private
 * read and write that must keep the same field order and string limits. Every list goes on the
 * wire with a VarInt count first, and the readers bound that count before allocating.
 */
package ua.torberia.clans;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ClanNetwork {
    public static final UUID NONE = new UUID(0, 0);
    /**
     * Receivers for decoded client-bound payloads; the registered handlers drop the context and
     * pass only the payload, so a client screen takes over a payload type by assigning its own
     * consumer here.
     */
    public static Consumer<View> client = ignored -> {};
    public static Consumer<Dashboard> dashboardClient = ignored -> {};
    public static Consumer<MapImage> mapClient = ignored -> {};
    public static Consumer<AtlasMenu> atlasClient = ignored -> {};
    /**
     * Reads a list length and rejects it before any list is allocated, so a malformed count cannot
     * size a huge ArrayList; with max 4, a count of 5 or -1 throws and the whole payload fails to
     * decode.
     */
    private static int boundedCount(RegistryFriendlyByteBuf buffer, int max) {
        int count = buffer.readVarInt();
        if (count < 0 || count > max) throw new IllegalArgumentException("Invalid clan payload list length");
        return count;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // All payloads below are registered under network version "5", which both sides must
        // report for these channels to be accepted.
        PayloadRegistrar registrar = event.registrar("5");
        registrar.playToClient(AtlasMenu.TYPE, AtlasMenu.CODEC,
                (payload, context) -> atlasClient.accept(payload));
        registrar.playToServer(AtlasAction.TYPE, AtlasAction.CODEC,
                (payload, context) -> {
                    // Only a ServerPlayer sender is forwarded, so the service always gets the
                    // player's server and the player object it acts on.
                    if (context.player() instanceof ServerPlayer player) {
                        AtlasService.get(player.server).handleMenu(player, payload);
                    }
                });
        registrar.playToClient(View.TYPE, View.CODEC,
                (payload, context) -> client.accept(payload));
        registrar.playToClient(Dashboard.TYPE, Dashboard.CODEC,
                (payload, context) -> dashboardClient.accept(payload));
        registrar.playToClient(MapImage.TYPE, MapImage.CODEC,
                (payload, context) -> mapClient.accept(payload));
        registrar.playToServer(Action.TYPE, Action.CODEC,
                (payload, context) -> { if (context.player() instanceof ServerPlayer player) ClanService.get(player.server).handle(player, payload); });
    }

    /**
     * Sends only the View payload; the other client-bound payloads are not sent through this
     * helper.
     */
    public static void send(ServerPlayer player, View payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    private ClanNetwork() {}

    public record Entry(UUID id, String name, String tag, int members) {}
    public record Skin(String value, String signature) {
        public static final Skin EMPTY = new Skin("", "");
        /**
         * Limits match the readUtf caps in Dashboard.read, so any Skin that can be built can also
         * be written and read back; null parts are rejected here rather than failing later during
         * encoding.
         */
        public Skin {
            if (value == null || signature == null || value.length() > 16384 || signature.length() > 4096) {
                throw new IllegalArgumentException("Invalid clan skin property");
            }
        }
    }
    public record Member(UUID id, String name, boolean leader, boolean online, Skin skin) {
        /**
         * Shortcut for members whose skin is unknown, using the shared EMPTY skin.
         */
        public Member(UUID id, String name, boolean leader, boolean online) { this(id, name, leader, online, Skin.EMPTY); }
    }
    public record Task(UUID id, String text, boolean done) {}

    public record AtlasResult(UUID id, UUID target, String name, String tag, String message, long at,
                       UUID atlas, int x, int z) {}
    public record AtlasMenu(UUID atlas, UUID token, UUID selected, String selectedName, String selectedTag,
                     int level, int page, int pages, int total, int percent, boolean ready,
                     long scanRemaining, long cooldown, String query, String message, boolean open,
                     boolean close, List<Entry> clans, boolean history, boolean editable,
                     int resultPage, int resultPages, int resultTotal, int savedResults,
                     List<AtlasResult> results) implements CustomPacketPayload {
        /**
         * Builds a menu without result history: history false, editable true, result page 0 of 1,
         * zero result and saved counts, and an empty result list.
         */
        public AtlasMenu(UUID atlas, UUID token, UUID selected, String selectedName, String selectedTag,
                  int level, int page, int pages, int total, int percent, boolean ready,
                  long scanRemaining, long cooldown, String query, String message, boolean open,
                  boolean close, List<Entry> clans) {
            this(atlas, token, selected, selectedName, selectedTag, level, page, pages, total,
                    percent, ready, scanRemaining, cooldown, query, message, open, close, clans,
                    false, true, 0, 1, 0, 0, List.of());
        }
        static final Type<AtlasMenu> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("torberia_clans", "atlas_menu"));
        static final StreamCodec<RegistryFriendlyByteBuf, AtlasMenu> CODEC = CustomPacketPayload.codec(AtlasMenu::write, AtlasMenu::read);
        /**
         * Must read fields in exactly the order write emits them; the clan and result lists each
         * hold at most 4 entries, and List.copyOf makes both lists immutable.
         */
        private static AtlasMenu read(RegistryFriendlyByteBuf b) {
            UUID atlas = b.readUUID(), token = b.readUUID(), selected = b.readUUID();
            String name = b.readUtf(32), tag = b.readUtf(8); int level=b.readVarInt(),page=b.readVarInt(),pages=b.readVarInt(),total=b.readVarInt(),pct=b.readVarInt(); boolean ready=b.readBoolean(); long rem=b.readLong(),cd=b.readLong(); String query=b.readUtf(32),msg=b.readUtf(240); boolean open=b.readBoolean(),close=b.readBoolean();
            int n=boundedCount(b,4); ArrayList<Entry> clans=new ArrayList<>(n); for(int i=0;i<n;i++)clans.add(new Entry(b.readUUID(),b.readUtf(32),b.readUtf(8),b.readVarInt()));
            boolean history=b.readBoolean(), editable=b.readBoolean(); int resultPage=b.readVarInt(),resultPages=b.readVarInt(),resultTotal=b.readVarInt(),savedResults=b.readVarInt(); n=boundedCount(b,4); ArrayList<AtlasResult> results=new ArrayList<>(n); for(int i=0;i<n;i++)results.add(new AtlasResult(b.readUUID(),b.readUUID(),b.readUtf(32),b.readUtf(8),b.readUtf(240),b.readLong(),b.readUUID(),b.readInt(),b.readInt()));
            return new AtlasMenu(atlas,token,selected,name,tag,level,page,pages,total,pct,ready,rem,cd,query,msg,open,close,List.copyOf(clans),history,editable,resultPage,resultPages,resultTotal,savedResults,List.copyOf(results));
        }
        /**
         * writeUtf throws when a string exceeds its stated cap (for example a name longer than 32
         * or a message longer than 240), so callers must trim text to these limits before sending.
         */
        private void write(RegistryFriendlyByteBuf b) { b.writeUUID(atlas).writeUUID(token).writeUUID(selected).writeUtf(selectedName,32).writeUtf(selectedTag,8).writeVarInt(level).writeVarInt(page).writeVarInt(pages).writeVarInt(total).writeVarInt(percent).writeBoolean(ready).writeLong(scanRemaining).writeLong(cooldown).writeUtf(query,32).writeUtf(message,240).writeBoolean(open).writeBoolean(close).writeVarInt(clans.size()); for(Entry c:clans)b.writeUUID(c.id).writeUtf(c.name,32).writeUtf(c.tag,8).writeVarInt(c.members); b.writeBoolean(history).writeBoolean(editable).writeVarInt(resultPage).writeVarInt(resultPages).writeVarInt(resultTotal).writeVarInt(savedResults).writeVarInt(results.size()); for(AtlasResult r:results)b.writeUUID(r.id).writeUUID(r.target).writeUtf(r.name,32).writeUtf(r.tag,8).writeUtf(r.message,240).writeLong(r.at).writeUUID(r.atlas).writeInt(r.x).writeInt(r.z); }
        @Override public Type<AtlasMenu> type(){return TYPE;}
    }

    /**
     * Client request from the atlas menu; the token, kind and target are interpreted by
     * AtlasService.handleMenu, and kind is capped at 8 characters.
     */
    public record AtlasAction(UUID token, String kind, UUID target, String query, int page) implements CustomPacketPayload {
        static final Type<AtlasAction> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("torberia_clans", "atlas_action"));
        static final StreamCodec<RegistryFriendlyByteBuf, AtlasAction> CODEC = CustomPacketPayload.codec(AtlasAction::write, AtlasAction::read);
        private static AtlasAction read(RegistryFriendlyByteBuf b){return new AtlasAction(b.readUUID(),b.readUtf(8),b.readUUID(),b.readUtf(32),b.readVarInt());}
        private void write(RegistryFriendlyByteBuf b){b.writeUUID(token).writeUtf(kind,8).writeUUID(target).writeUtf(query,32).writeVarInt(page);}
        @Override public Type<AtlasAction> type(){return TYPE;}
    }

    public record Dashboard(UUID clan, String name, String tag, boolean leader, boolean busy, String message,
                     boolean open, int homeX, int homeY, int homeZ, int memberPage, int memberPages,
                     int memberCount, int onlineCount, List<Member> members, List<Task> tasks)
            implements CustomPacketPayload {
        static final Type<Dashboard> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("torberia_clans", "dashboard"));
        static final StreamCodec<RegistryFriendlyByteBuf, Dashboard> CODEC = CustomPacketPayload.codec(Dashboard::write, Dashboard::read);
        /**
         * Reads in the same order as write; a page carries at most 8 members and at most 64 tasks,
         * and both lists come back immutable.
         */
        private static Dashboard read(RegistryFriendlyByteBuf b) {
            UUID clan = b.readUUID(); String name = b.readUtf(32), tag = b.readUtf(8);
            boolean leader = b.readBoolean(), busy = b.readBoolean(); String message = b.readUtf(240);
            boolean open = b.readBoolean(); int hx = b.readInt(), hy = b.readInt(), hz = b.readInt();
            int page = b.readVarInt(), pages = b.readVarInt(), count = b.readVarInt(), online = b.readVarInt();
            int n = boundedCount(b, 8); List<Member> members = new ArrayList<>(n);
            // Each skin passes through the Skin constructor, so its limits are checked again on
            // the receiving side.
            for (int i = 0; i < n; i++) members.add(new Member(b.readUUID(), b.readUtf(16), b.readBoolean(), b.readBoolean(), new Skin(b.readUtf(16384), b.readUtf(4096))));
            n = boundedCount(b, 64); List<Task> tasks = new ArrayList<>(n);
            for (int i = 0; i < n; i++) tasks.add(new Task(b.readUUID(), b.readUtf(160), b.readBoolean()));
            return new Dashboard(clan,name,tag,leader,busy,message,open,hx,hy,hz,page,pages,count,online,List.copyOf(members),List.copyOf(tasks));
        }
        private void write(RegistryFriendlyByteBuf b) {
            b.writeUUID(clan).writeUtf(name,32).writeUtf(tag,8).writeBoolean(leader)
                    .writeBoolean(busy).writeUtf(message,240).writeBoolean(open).writeInt(homeX)
                    .writeInt(homeY).writeInt(homeZ).writeVarInt(memberPage).writeVarInt(memberPages)
                    .writeVarInt(memberCount).writeVarInt(onlineCount).writeVarInt(members.size());
            for (Member member : members) {
                b.writeUUID(member.id).writeUtf(member.name,16).writeBoolean(member.leader)
                        .writeBoolean(member.online);
                // Skin strings use the same 16384 and 4096 caps as the Skin constructor, so a
                // valid member skin always encodes.
                b.writeUtf(member.skin.value,16384).writeUtf(member.skin.signature,4096);
            }
            b.writeVarInt(tasks.size());
            for (Task task : tasks) b.writeUUID(task.id).writeUtf(task.text,160).writeBoolean(task.done);
        }
        @Override public Type<Dashboard> type() { return TYPE; }
    }

    public record MapImage(UUID clan, int[] colors) implements CustomPacketPayload {
        static final Type<MapImage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("torberia_clans", "map"));
        static final StreamCodec<RegistryFriendlyByteBuf, MapImage> CODEC = CustomPacketPayload.codec(MapImage::write, MapImage::read);
        /**
         * The reader always takes exactly 4096 ints after the UUID, so the colors array must hold
         * 4096 entries for the two sides to stay aligned.
         */
        private static MapImage read(RegistryFriendlyByteBuf b) { UUID id = b.readUUID(); int[] c = new int[4096]; for (int i=0;i<c.length;i++) c[i] = b.readInt(); return new MapImage(id,c); }
        private void write(RegistryFriendlyByteBuf b) { b.writeUUID(clan); for (int c : colors) b.writeInt(c); }
        @Override public Type<MapImage> type() { return TYPE; }
    }

    public record View(boolean mandatory, boolean busy, boolean done, String message, int page, int pages,
                int total, String ownName, String ownTag, int homeX, int homeY, int homeZ,
                List<Entry> clans) implements CustomPacketPayload {
        static final Type<View> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("torberia_clans", "view"));
        static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = CustomPacketPayload.codec(View::write, View::read);
        private static View read(RegistryFriendlyByteBuf buffer) {
            // The clan list is capped at 6 entries by an inline check instead of boundedCount, so
            // a count of 7 fails decoding.
            boolean mandatory = buffer.readBoolean(), busy = buffer.readBoolean(), done = buffer.readBoolean(); String message = buffer.readUtf(240); int page = buffer.readVarInt(), pages = buffer.readVarInt(), total = buffer.readVarInt(); String name = buffer.readUtf(32), tag = buffer.readUtf(8); int hx = buffer.readInt(), hy = buffer.readInt(), hz = buffer.readInt(); int count = buffer.readVarInt(); if (count < 0 || count > 6) throw new IllegalArgumentException("Invalid clan list size"); List<Entry> clans = new ArrayList<>(count);
            for (int i = 0; i < count; i++) clans.add(new Entry(buffer.readUUID(), buffer.readUtf(32), buffer.readUtf(8), buffer.readVarInt()));
            return new View(mandatory,busy,done,message,page,pages,total,name,tag,hx,hy,hz,List.copyOf(clans));
        }
        private void write(RegistryFriendlyByteBuf buffer) { buffer.writeBoolean(mandatory).writeBoolean(busy).writeBoolean(done).writeUtf(message,240); buffer.writeVarInt(page).writeVarInt(pages).writeVarInt(total).writeUtf(ownName,32).writeUtf(ownTag,8); buffer.writeInt(homeX).writeInt(homeY).writeInt(homeZ).writeVarInt(clans.size()); for (Entry clan : clans) buffer.writeUUID(clan.id).writeUtf(clan.name,32).writeUtf(clan.tag,8).writeVarInt(clan.members); }
        @Override public Type<View> type() { return TYPE; }
    }

    /**
     * Client request handled by ClanService.handle; every string field is length-capped on both
     * read and write.
     */
    public record Action(String kind, String name, String tag, String password, String clan, int page)
            implements CustomPacketPayload {
        static final Type<Action> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("torberia_clans", "action"));
        static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = CustomPacketPayload.codec(Action::write, Action::read);
        /**
         * The read caps mirror write: kind 12, name 160, tag 8, password 64, clan 36 characters.
         */
        private static Action read(RegistryFriendlyByteBuf buffer) { return new Action(buffer.readUtf(12),buffer.readUtf(160),buffer.readUtf(8),buffer.readUtf(64),buffer.readUtf(36),buffer.readVarInt()); }
        private void write(RegistryFriendlyByteBuf buffer) { buffer.writeUtf(kind,12).writeUtf(name,160).writeUtf(tag,8).writeUtf(password,64).writeUtf(clan,36).writeVarInt(page); }
        @Override public Type<Action> type() { return TYPE; }
    }
}
