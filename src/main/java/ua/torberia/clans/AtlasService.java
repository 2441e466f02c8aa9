/*
 * Runs the island atlas for one server: grids of locked vanilla maps centred on an origin the
 * player picks, filled from the overworld's final density function on a background thread and
 * revealed to players bit by bit. Using a blank or an expansion item creates or grows an atlas and
 * hands out map stacks, and a once-per-second refresh keeps each stack's tag and name in step with
 * its atlas. Each server tick applies one finished render, drops expired menu sessions, paints
 * revealed pixels and the moving scan line under a pixel budget, and queues up to four new
 * renders. Clan members pick a target clan through a menu session bound to a random token. Once
 * scanning has finished, a pulse records the bearing and distance to that clan's home, limited by
 * a cooldown that is kept per owner clan.
 */
package ua.torberia.clans;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.LoggerFactory;

/**
 * Implements AutoCloseable so that stop can shut the render thread down and discard any results
 * still waiting.
 */
public final class AtlasService implements AutoCloseable {
    /**
     * One service per running server, in a plain HashMap: start registers it, stop removes and
     * closes it, and get returns null outside that window.
     */
    private static final Map<MinecraftServer, AtlasService> SERVERS = new HashMap<>();
    /**
     * Outcome of one worker job: a successful render fills pixels and leaves error null, and a
     * failed one does the reverse.
     */
    private record Rendered(AtlasData.Tile tile, byte[] pixels, Throwable error) {}
    /**
     * Pairs a tile with its atlas so tick can paint all tiles round-robin from one flat list.
     */
    private record Panel(AtlasData.Atlas atlas, AtlasData.Tile tile) {}
    /**
     * Per-player menu state. The token must match every incoming action, a null frame marks a
     * results-only session opened from a held map, page and resultPage page the clan list and the
     * history separately, and chooseAt and listAt are the earliest times the next action of each
     * kind is accepted.
     */
    private static final class TargetSession {
        final UUID token;
        final UUID atlas;
        final ItemFrame frame;
        long expires;
        long chooseAt;
        long listAt;
        String query = "";
        int page;
        int resultPage;
        boolean history;
        TargetSession(UUID atlas, ItemFrame frame, long now) {
            // Sessions live for 180,000 ms (three minutes) and are extended by the same amount on
            // each valid action.
            this.token = UUID.randomUUID(); this.atlas = atlas; this.frame = frame; expires = now + 180_000L;
        }
    }

    private final MinecraftServer server;
    private final AtlasData data;
    /**
     * Map ids with a render job in flight. tick stops queueing once four are pending.
     */
    private final Set<Integer> queued = new HashSet<>();
    /**
     * Map ids whose render threw. tick skips them until retry empties this set.
     */
    private final Set<Integer> failed = new HashSet<>();
    /**
     * The only data passed between threads: the worker adds rendered tiles here and tick polls
     * them back on the calling thread.
     */
    private final ConcurrentLinkedQueue<Rendered> results = new ConcurrentLinkedQueue<>();
    /**
     * A single thread runs renders one at a time. It is a daemon so it never keeps the JVM alive,
     * and it runs just below normal priority.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(job -> {
        Thread thread = new Thread(job, "TorbeRia island atlas");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    private final List<Panel> panels = new ArrayList<>();
    /**
     * Next time each player may use select again, so frame clicks are throttled to one per 400 ms.
     */
    private final Map<UUID, Long> interactions = new HashMap<>();
    private final Map<UUID, TargetSession> targetMenus = new HashMap<>();
    /**
     * Round-robin position in panels, kept across ticks so that painting resumes where the last
     * tick's budget ran out.
     */
    private int displayCursor;
    /**
     * Set by close. After that, tick does nothing.
     */
    private boolean closed;

    /**
     * Rebuilds panels from the saved atlases so that painting and scanning resume after a restart.
     */
    private AtlasService(MinecraftServer server) {
        this.server = server;
        this.data = AtlasData.get(server);
        for (AtlasData.Atlas atlas : data.atlases.values()) {
            for (AtlasData.Tile tile : atlas.tiles.values()) panels.add(new Panel(atlas, tile));
        }
    }

    public static AtlasService get(MinecraftServer server) { return SERVERS.get(server); }
    static void start(MinecraftServer server) { SERVERS.put(server, new AtlasService(server)); }
    static void stop(MinecraftServer server) { AtlasService service = SERVERS.remove(server); if (service != null) service.close(); }

    /**
     * Grows an atlas to the given level as a square of side 2*level-1 tiles around tile (0,0). It
     * restarts the scan clock for level hours, creates map data for any missing tiles, and returns
     * the stacks to hand out. Example: going from level 2 to 3 gives a radius of 2, so it returns
     * the 16 tiles with max(|x|,|z|) >= 2 plus the centre, 17 stacks in all. A brand-new atlas
     * (old 0, level 1) gets only its centre stack.
     */
    public List<ItemStack> expand(AtlasData.Atlas atlas, int level) {
        int old = atlas.level;
        int radius = level - 1;
        atlas.level = level;
        atlas.scanStartedAt = System.currentTimeMillis();
        atlas.scanDuration = level * AtlasScan.HOUR;
        // Keeps each existing tile's reveal progress as the base for the restarted scan.
        for (AtlasData.Tile tile : atlas.tiles.values()) tile.revealBase = tile.revealed;
        List<ItemStack> created = new ArrayList<>();
        for (int z = -radius; z <= radius; z++) {
            for (int x = -radius; x <= radius; x++) {
                AtlasData.Tile tile = atlas.tiles.get(AtlasData.key(x, z));
                if (tile == null) {
                    tile = createTile(atlas, x, z);
                    atlas.tiles.put(AtlasData.key(x, z), tile);
                    // New tiles also go into panels so that tick starts painting them without a
                    // reload.
                    panels.add(new Panel(atlas, tile));
                }
                // Hand out the centre piece and the newly added outer ring
                if (x == 0 && z == 0 || Math.max(Math.abs(x), Math.abs(z)) >= old) created.add(tileStack(atlas, tile, level));
            }
        }
        // The returned stacks are not persisted. Only atlas and tile state is saved.
        data.setDirty();
        return created;
    }

    /**
     * Returns true only when an atlas was created or extended. Only then is the held item shrunk
     * and the stacks handed out. Every earlier return leaves the held item untouched.
     */
    public boolean use(ServerPlayer player, ItemStack held, BlockPos clicked, ItemFrame upgradedFrame) {
        if (player.level().dimension() != Level.OVERWORLD) {
            player.sendSystemMessage(Component.literal("Атлас островов работает в обычном мире."));
            return false;
        }
        if (!(server.overworld().getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator)) {
            player.sendSystemMessage(Component.literal("Атласу нужен островной мир TorbeRia с шумовой генерацией."));
            return false;
        }
        AtlasData.Atlas atlas;
        List<ItemStack> created;
        // A blank starts a new atlas at the clicked block. Its origin is snapped down to a
        // multiple of PIXEL_BLOCKS, and floorDiv rounds negative coordinates toward negative
        // infinity, so x = -1 becomes -PIXEL_BLOCKS rather than 0.
        if (held.is(AtlasItems.BLANK.get())) {
            // The long casts keep Math.abs from overflowing on Integer.MIN_VALUE.
            if (Math.abs((long) clicked.getX()) > 29_990_000L || Math.abs((long) clicked.getZ()) > 29_990_000L) return false;
            atlas = new AtlasData.Atlas(UUID.randomUUID(), Math.floorDiv(clicked.getX(), AtlasRaster.PIXEL_BLOCKS) * AtlasRaster.PIXEL_BLOCKS,
                    Math.floorDiv(clicked.getZ(), AtlasRaster.PIXEL_BLOCKS) * AtlasRaster.PIXEL_BLOCKS);
            data.atlases.put(atlas.id, atlas);
            var ownerClan = ClanData.get(server).of(player.getUUID());
            if (ownerClan != null) atlas.ownerClan = ownerClan.id;
            created = expand(atlas, 1);
        } else if (held.is(AtlasItems.EXPANSION.get())) {
            var reference = AtlasItems.tag(held);
            atlas = reference.hasUUID("id") ? data.atlases.get(reference.getUUID("id")) : null;
            int level = reference.getInt("level");
            if (atlas == null || level < 2 || level > 3 || atlas.level < level - 1) {
                player.sendSystemMessage(Component.literal("Не удалось найти исходный атлас для этого улучшения."));
                return false;
            }
            // A zero scanDuration on an unfinished atlas means it has no scan clock yet. It is
            // rejected until it finishes, so the player is asked to retry.
            if (atlas.scanDuration != 0 || finished(atlas, System.currentTimeMillis())) {
                // A level that is already reached only reissues the centre stack and does not
                // rescan.
                if (atlas.level >= level) {
                    created = List.of(tileStack(atlas, atlas.tiles.get(AtlasData.key(0, 0)), atlas.level));
                    player.sendSystemMessage(Component.literal("Этот уровень уже открыт. Центральная часть восстановлена."));
                } else created = expand(atlas, level);
            } else {
                player.sendSystemMessage(Component.literal("Прежний атлас подготавливается после обновления. " +
                        "Повтори улучшение через несколько секунд."));
                return false;
            }
        } else return false;
        held.shrink(1);
        // The centre stack goes into the upgraded frame if one was given. Every other stack goes
        // to the inventory and is dropped at the player when the inventory is full.
        for (ItemStack stack : created) {
            CompoundTag tag = AtlasItems.tag(stack);
            if (upgradedFrame != null && tag.getInt("tileX") == 0 && tag.getInt("tileZ") == 0) upgradedFrame.setItem(stack);
            else if (!player.getInventory().add(stack)) player.drop(stack, false);
        }
        // Side length in tiles, for example 5 for level 3.
        int width = atlas.level * 2 - 1;
        player.sendSystemMessage(Component.literal("Атлас " + atlas.id.toString().substring(0, 8) + ": " +
                width + "×" + width + ". Сканирование территории: " +
                AtlasScan.duration(AtlasScan.remaining(atlas, System.currentTimeMillis())) + ". Север — вверх."));
        return true;
    }

    /**
     * Allocates a fresh map id and registers locked map data centred on the tile's world position.
     * The tile offset is multiplied by TILE_BLOCKS from the atlas origin. The map starts as a
     * 128x128 fog pattern until rendered terrain is revealed over it.
     */
    private AtlasData.Tile createTile(AtlasData.Atlas atlas, int tileX, int tileZ) {
        MapId id = server.overworld().getFreeMapId();
        CompoundTag tag = new CompoundTag();
        tag.putString("dimension", "minecraft:overworld");
        tag.putInt("xCenter", atlas.x + tileX * AtlasRaster.TILE_BLOCKS);
        tag.putInt("zCenter", atlas.z + tileZ * AtlasRaster.TILE_BLOCKS);
        tag.putByte("scale", (byte) 4);
        tag.putBoolean("locked", true);
        tag.putBoolean("trackingPosition", false);
        tag.putBoolean("unlimitedTracking", false);
        tag.put("banners", new ListTag());
        tag.put("frames", new ListTag());
        byte[] pending = new byte[16_384];
        // colors is 16,384 = 128*128 bytes, row-major: index i is pixel x = i % 128, z = i / 128.
        for (int i = 0; i < pending.length; i++) pending[i] = AtlasScan.fog(i % 128, i / 128);
        tag.putByteArray("colors", pending);
        server.overworld().setMapData(id, MapItemSavedData.load(tag, server.registryAccess()));
        return new AtlasData.Tile(tileX, tileZ, id.id());
    }

    /**
     * Builds a filled map stack for one tile. Its custom tag records the atlas id, level, tile
     * grid position, the tile's world centre and the scan end time, which is 0 when no scan
     * duration is set. refresh and fromStack later match the stack back to its tile through this
     * tag.
     */
    public ItemStack tileStack(AtlasData.Atlas atlas, AtlasData.Tile tile, int level) {
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        stack.set(DataComponents.MAP_ID, new MapId(tile.map));
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", atlas.id);
        tag.putInt("level", level);
        tag.putInt("tileX", tile.x);
        tag.putInt("tileZ", tile.z);
        tag.putInt("x", atlas.x + tile.x * AtlasRaster.TILE_BLOCKS);
        tag.putInt("z", atlas.z + tile.z * AtlasRaster.TILE_BLOCKS);
        tag.putLong("scanEndsAt", atlas.scanDuration > 0 ? atlas.scanStartedAt + atlas.scanDuration : 0L);
        AtlasItems.tag(stack, tag);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Атлас островов · " +
                AtlasItems.position(tile.x, tile.z, level)));
        return stack;
    }

    /**
     * Updates a stack in place to its atlas's current level, scan end time and name, and returns
     * true only if something changed. Stacks whose atlas id, tile or map id no longer match are
     * left untouched and return false.
     */
    public boolean refresh(ItemStack stack) {
        if (!stack.is(Items.FILLED_MAP)) return false;
        CompoundTag tag = AtlasItems.tag(stack);
        AtlasData.Atlas atlas = tag.hasUUID("id") ? data.atlases.get(tag.getUUID("id")) : null;
        if (atlas == null) return false;
        AtlasData.Tile tile = atlas.tiles.get(AtlasData.key(tag.getInt("tileX"), tag.getInt("tileZ")));
        MapId id = stack.get(DataComponents.MAP_ID);
        if (tile == null || id == null || id.id() != tile.map) return false;
        Component name = Component.literal("Атлас островов · " + AtlasItems.position(tile.x, tile.z, atlas.level));
        long ends = atlas.scanDuration > 0 ? atlas.scanStartedAt + atlas.scanDuration : 0L;
        if (tag.getInt("level") == atlas.level && tag.getLong("scanEndsAt") == ends &&
                name.equals(stack.get(DataComponents.CUSTOM_NAME))) return false;
        tag.putInt("level", atlas.level);
        tag.putLong("scanEndsAt", ends);
        AtlasItems.tag(stack, tag);
        stack.set(DataComponents.CUSTOM_NAME, name);
        return true;
    }

    /**
     * Runs at most once per 20 player ticks. It checks the whole inventory and marks it changed
     * once if any stack changed, then checks the open container's slots one by one.
     */
    public void refreshPlayer(ServerPlayer player) {
        if (player.tickCount % 20 != 0) return;
        boolean changed = false;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) changed |= refresh(player.getInventory().getItem(i));
        if (changed) player.getInventory().setChanged();
        for (Slot slot : player.containerMenu.slots) if (refresh(slot.getItem())) slot.setChanged();
    }

    /**
     * Every 20 entity ticks it refreshes the item in a frame or the dropped item. The stack is
     * copied first because refresh edits it in place, and the entity is updated only when the copy
     * changed. Frames are also handed to updateFrame on every such tick, whether or not the item
     * changed.
     */
    public void refreshEntity(Entity entity) {
        if (entity.tickCount % 20 != 0) return;
        if (entity instanceof ItemFrame frame) {
            ItemStack stack = frame.getItem().copy();
            if (refresh(stack)) frame.setItem(stack, false);
            updateFrame(frame, System.currentTimeMillis());
        } else if (entity instanceof ItemEntity item) {
            ItemStack stack = item.getItem().copy();
            if (refresh(stack)) item.setItem(stack);
        }
    }

    /**
     * Order per tick: apply at most one render result, expire menu sessions, paint panels under
     * the pixel budget, then queue new renders. A failed render is logged and goes into failed. A
     * successful one stores the pixels and marks the tile ready. Either way, its map id leaves
     * queued.
     */
    public void tick() {
        if (closed) return;
        Rendered done = results.poll();
        if (done != null) {
            AtlasData.Tile tile = done.tile();
            if (done.error() != null) {
                LoggerFactory.getLogger("torberia_clans").error("Could not render island atlas map {}", tile.map, done.error());
                failed.add(tile.map);
            } else {
                tile.terrain = done.pixels();
                tile.ready = true;
                tile.imageVersion = AtlasRaster.IMAGE_VERSION;
                data.setDirty();
            }
            queued.remove(tile.map);
        }
        long now = System.currentTimeMillis();
        targetMenus.values().removeIf(session -> session.expires < now);
        // Spread map pixel updates over panels, at most 2048 per tick and 512 per panel
        int panelsChecked = 0;
        int pixelBudget = 2_048;
        // Each panel is visited at most once per tick, including panels that paint nothing.
        // Example: if every panel wants 512 pixels, four panels are painted and the cursor starts
        // the next tick at the fifth.
        while (panelsChecked < panels.size() && pixelBudget > 0) {
            if (displayCursor >= panels.size()) displayCursor = 0;
            Panel panel = panels.get(displayCursor++);
            int allowed = Math.min(512, pixelBudget);
            pixelBudget -= paint(panel, now, allowed);
            panelsChecked++;
        }
        // Renders need the noise generator. The density function and noise settings are read here
        // on the calling thread and captured by the job.
        if (queued.size() >= 4 || !(server.overworld().getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator gen)) return;
        DensityFunction finalDensity = server.overworld().getChunkSource().randomState().router().finalDensity();
        NoiseSettings noise = gen.generatorSettings().value().noiseSettings();
        // Tiles are queued in map iteration order. Ready, already queued and failed tiles are
        // skipped, and the cap of four is checked again before each new job.
        for (AtlasData.Atlas atlas : data.atlases.values()) for (AtlasData.Tile tile : atlas.tiles.values()) {
            if (queued.size() >= 4) return;
            if (tile.ready || queued.contains(tile.map) || failed.contains(tile.map)) continue;
            queued.add(tile.map);
            int startX = atlas.x + tile.x * AtlasRaster.TILE_BLOCKS;
            int startZ = atlas.z + tile.z * AtlasRaster.TILE_BLOCKS;
            worker.execute(() -> {
                try {
                    // Samples from the generator's minimum Y up to 8 blocks below its top, and
                    // adds labels for the centre tile only.
                    byte[] pixels = AtlasRaster.render(finalDensity, startX, startZ, noise.minY(),
                            noise.minY() + noise.height() - 8);
                    AtlasRaster.labels(pixels, startX, startZ, tile.x == 0 && tile.z == 0);
                    results.add(new Rendered(tile, pixels, null));
                } catch (CancellationException ignored) {
                } catch (Throwable error) {
                    results.add(new Rendered(tile, null, error));
                }
            });
        }
    }

    /**
     * Returns the number of map pixels written, at most budget. Reveal catches the tile up toward
     * AtlasScan.wanted. Animation moves the scan line column, which is a negative number when
     * there is none, and redraws it every 250 ms step.
     */
    private int paint(Panel panel, long now, int budget) {
        AtlasData.Atlas atlas = panel.atlas();
        AtlasData.Tile tile = panel.tile();
        int wanted = AtlasScan.wanted(atlas, tile, now);
        int sweep = AtlasScan.sweep(atlas, tile, now);
        long frame = now / 250L;
        boolean animationChanged = tile.sweep != sweep || tile.animationFrame != frame;
        // Animation counts only if the line or the time step changed and a line was showing before
        // or is showing now.
        boolean animating = animationChanged && (tile.sweep >= 0 || sweep >= 0);
        boolean revealing = tile.ready && tile.revealed < wanted;
        if (!revealing && !animating) return 0;
        MapItemSavedData map = server.overworld().getMapData(new MapId(tile.map));
        if (map == null) return 0;
        int used = 0;
        if (revealing) {
            // Pixels are revealed column by column
            int end = Math.min(wanted, tile.revealed + budget);
            while (tile.revealed < end) {
                // Reveal order is column-major while terrain is row-major. For example, revealed =
                // 130 gives x = 1, z = 2 and terrain[1 + 2*128] = terrain[257].
                int x = tile.revealed / 128;
                int z = tile.revealed % 128;
                map.updateColor(x, z, tile.terrain[x + z * 128]);
                used++;
                tile.revealed++;
            }
            if (used > 0) data.setDirty();
        }
        if (animating) {
            // Each active column costs 128 pixels. If too little budget is left, the whole
            // animation step is skipped and sweep and animationFrame stay unchanged, so the next
            // visit tries again.
            int needed = (tile.sweep >= 0 ? 128 : 0) + (sweep >= 0 ? 128 : 0);
            if (budget - used >= needed) {
                if (tile.sweep >= 0) {
                    // Restore the column under the previous sweep line
                    for (int z = 0; z < 128; z++) {
                        // Column-major index of this pixel, compared with revealed to decide
                        // between terrain and fog.
                        int under = tile.sweep * 128 + z;
                        map.updateColor(tile.sweep, z, tile.ready && under < tile.revealed ? tile.terrain[tile.sweep + z * 128] : AtlasScan.fog(tile.sweep, z));
                        used++;
                    }
                }
                if (sweep >= 0) {
                    for (int z = 0; z < 128; z++) {
                        map.updateColor(sweep, z, AtlasScan.stripe(now));
                        used++;
                    }
                }
                tile.sweep = sweep;
                tile.animationFrame = frame;
                data.setDirty();
            }
        }
        return used;
    }

    /**
     * True once the scan clock reports full progress and every tile is rendered, fully revealed
     * (16,384 pixels) and has no scan line showing.
     */
    public static boolean finished(AtlasData.Atlas atlas, long now) {
        return AtlasScan.progress(atlas, now) >= 1.0D && atlas.tiles.values().stream()
                .allMatch(tile -> tile.ready && tile.revealed == 16_384 && tile.sweep < 0);
    }

    /**
     * Resolves the atlas a map stack belongs to. It returns null unless the tagged tile exists and
     * the stack's map id matches that tile's map.
     */
    public AtlasData.Atlas fromStack(ItemStack stack) {
        if (!stack.is(Items.FILLED_MAP)) return null;
        CompoundTag tag = AtlasItems.tag(stack);
        AtlasData.Atlas atlas = tag.hasUUID("id") ? data.atlases.get(tag.getUUID("id")) : null;
        if (atlas == null) return null;
        AtlasData.Tile tile = atlas.tiles.get(AtlasData.key(tag.getInt("tileX"), tag.getInt("tileZ")));
        MapId id = stack.get(DataComponents.MAP_ID);
        return tile != null && id != null && id.id() == tile.map ? atlas : null;
    }

    public AtlasData.Atlas byId(UUID id) { return data.atlases.get(id); }

    /**
     * Only a logged-in member of the atlas's owner clan may open it. The session has no frame, so
     * it shows history only, and it replaces any earlier session of this player.
     */
    public void openResults(ServerPlayer player, AtlasData.Atlas atlas) {
        ClanData clans = ClanData.get(server);
        var owner = clans.of(player.getUUID());
        if (!ClanService.get(server).canUseAtlas(player) || owner == null || !owner.id.equals(atlas.ownerClan)) {
            player.sendSystemMessage(Component.literal("Результаты доступны только участникам клана атласа " +
                    "после входа в аккаунт."));
            return;
        }
        TargetSession session = new TargetSession(atlas.id, null, System.currentTimeMillis());
        session.history = true;
        targetMenus.put(player.getUUID(), session);
        sendMenu(player, session, true, "");
    }

    /**
     * Moves the scan start back by millis, treating negative values as 0 and not letting the start
     * go below 0. Example: moving it by 600,000 makes the scan appear ten minutes further along.
     * Atlases without a scan duration are only marked dirty.
     */
    public void advance(AtlasData.Atlas atlas, long millis) {
        if (atlas.scanDuration > 0) atlas.scanStartedAt = Math.max(0L, atlas.scanStartedAt - Math.max(0L, millis));
        data.setDirty();
    }

    /**
     * Sets the start so that start + duration equals now, which ends the scan clock immediately.
     * Tiles still reveal through paint.
     */
    public void skip(AtlasData.Atlas atlas) {
        if (atlas.scanDuration > 0) atlas.scanStartedAt = System.currentTimeMillis() - atlas.scanDuration;
        data.setDirty();
    }

    /**
     * Progress is truncated to a whole percentage. The cooldown to the next search is added only
     * when the owner clan has a signal record.
     */
    public String status(AtlasData.Atlas atlas) {
        long now = System.currentTimeMillis();
        String text = "Атлас " + atlas.id + ": сканирование " + (int) (AtlasScan.progress(atlas, now) * 100.0D) +
                "%, осталось " + AtlasScan.duration(AtlasScan.remaining(atlas, now));
        if (atlas.ownerClan != null) {
            AtlasData.Signal signal = data.signals.get(atlas.ownerClan);
            if (signal != null) text += ". До следующего поиска: " + AtlasScan.duration(signal.nextAt - now);
        }
        return text;
    }

    /**
     * Returns false only when the frame does not hold the centre tile of a known atlas, and true
     * whenever the click was handled, including refusals. The 400 ms throttle is recorded before
     * the range check, so out-of-range clicks also start it. The distance squared of 64 means 8
     * blocks. An atlas without an owner is claimed here for the player's clan.
     */
    public boolean select(ServerPlayer player, ItemFrame frame) {
        AtlasData.Atlas atlas = fromStack(frame.getItem());
        var tag = AtlasItems.tag(frame.getItem());
        if (atlas == null || tag.getInt("tileX") != 0 || tag.getInt("tileZ") != 0) return false;
        ClanData clans = ClanData.get(server);
        var ownerClan = clans.of(player.getUUID());
        if (!ClanService.get(server).canUseAtlas(player) || ownerClan == null) {
            player.sendSystemMessage(Component.literal("Сначала войди в аккаунт и выбери клан."));
            return true;
        }
        if (atlas.ownerClan != null && !atlas.ownerClan.equals(ownerClan.id)) {
            player.sendSystemMessage(Component.literal("Поиск на этом атласе настраивают участники его клана."));
            return true;
        }
        long now = System.currentTimeMillis();
        long nextAllowed = interactions.getOrDefault(player.getUUID(), 0L);
        if (now < nextAllowed) return true;
        interactions.put(player.getUUID(), now + 400L);
        if (player.level() != frame.level() || frame.isRemoved() ||
                player.distanceToSqr(frame.position()) > 64.0D) return true;
        if (atlas.ownerClan == null) {
            atlas.ownerClan = ownerClan.id;
            data.setDirty();
        }
        TargetSession session = new TargetSession(atlas.id, frame, now);
        targetMenus.put(player.getUUID(), session);
        sendMenu(player, session, true, "");
        return true;
    }

    /**
     * Checks that a session may still act: it has not expired, the player may use atlases, and the
     * player is in the atlas's owner clan. Frameless sessions also need the atlas held in either
     * hand. Frame sessions need the frame still present in the same level, within 8 blocks and
     * still showing this atlas's centre tile.
     */
    private boolean validMenu(ServerPlayer player, TargetSession session, long now) {
        if (session.expires < now || !ClanService.get(server).canUseAtlas(player)) return false;
        var owner = ClanData.get(server).of(player.getUUID());
        if (session.frame == null) {
            AtlasData.Atlas atlas = fromStack(player.getMainHandItem());
            if (atlas == null || !atlas.id.equals(session.atlas)) atlas = fromStack(player.getOffhandItem());
            return atlas != null && atlas.id.equals(session.atlas) && owner != null && owner.id.equals(atlas.ownerClan);
        }
        if (session.frame.isRemoved() || player.level() != session.frame.level() ||
                player.distanceToSqr(session.frame.position()) > 64.0D) return false;
        AtlasData.Atlas atlas = fromStack(session.frame.getItem());
        var tag = AtlasItems.tag(session.frame.getItem());
        return owner != null && atlas != null && session.atlas.equals(atlas.id) && owner.id.equals(atlas.ownerClan) &&
                tag.getInt("tileX") == 0 && tag.getInt("tileZ") == 0;
    }

    /**
     * Actions carrying another token, such as those from an older menu, are ignored. close is
     * accepted without validation. An invalid session is dropped and the client receives a
     * placeholder menu with no target, no progress and no entries.
     */
    public void handleMenu(ServerPlayer player, ClanNetwork.AtlasAction action) {
        TargetSession session = targetMenus.get(player.getUUID());
        if (session == null || !session.token.equals(action.token())) return;
        long now = System.currentTimeMillis();
        if (action.kind().equals("close")) { targetMenus.remove(player.getUUID()); return; }
        if (!validMenu(player, session, now)) {
            targetMenus.remove(player.getUUID());
            PacketDistributor.sendToPlayer(player, new ClanNetwork.AtlasMenu(session.atlas, session.token,
                    ClanNetwork.NONE, "", "", 1, 0, 1, 0, 0, false, 0L, 0L, "", "", false, true, List.of()));
            return;
        }
        session.expires = now + 180_000L;
        // list and history actions are throttled to one per 150 ms. The action kind decides
        // whether its page number goes to the history or to the clan list.
        if (action.kind().equals("list") || action.kind().equals("history")) {
            if (now < session.listAt) return;
            session.listAt = now + 150L;
            session.query = action.query().strip();
            session.history = action.kind().equals("history");
            if (session.history) session.resultPage = action.page();
            else session.page = action.page();
            sendMenu(player, session, false, "");
            return;
        }
        if (!action.kind().equals("choose") || now < session.chooseAt) return;
        // The choose throttle is set before the frame and target checks, so rejected choices also
        // wait 400 ms.
        session.chooseAt = now + 400L;
        if (session.frame == null) {
            sendMenu(player, session, false, "Настройка цели доступна у центральной карты в рамке.");
            return;
        }
        AtlasData.Atlas atlas = data.atlases.get(session.atlas);
        ClanData clans = ClanData.get(server);
        var target = clans.clan(action.target());
        if (target == null || target.id.equals(atlas.ownerClan)) {
            sendMenu(player, session, false, "Этот клан больше недоступен для поиска.");
            return;
        }
        atlas.targetClan = target.id;
        data.setDirty();
        String message = "Цель сохранена. Смена клана не сбрасывает ожидание поиска.";
        // On an already finished atlas, choosing a target tries a pulse at once. On success the
        // view switches to the first history page with an empty query.
        if (finished(atlas, now)) {
            String result = pulse(atlas, now);
            if (result != null) { notifyResult(session.frame); session.history = true; session.resultPage = 0; session.query = ""; message = "Поиск завершён. Результат сохранён в истории клана."; }
        } else message = "Цель сохранена. Поиск начнётся после завершения сканирования территории.";
        sendMenu(player, session, false, message);
    }

    /**
     * Builds the full menu packet. The clan list leaves out the owner clan, matches the normalised
     * query against name or tag and sorts by normalised name, then id, so that pages stay stable.
     * History is filtered the same way and listed newest first. Page indexes are clamped and
     * written back to the session.
     */
    private ClanNetwork.AtlasMenu menuView(TargetSession session, boolean open, String message) {
        AtlasData.Atlas atlas = data.atlases.get(session.atlas);
        ClanData clans = ClanData.get(server);
        String query = ClanData.key(session.query);
        List<ClanData.Clan> matches = clans.all().stream()
                .filter(clan -> !clan.id.equals(atlas.ownerClan))
                .filter(clan -> ClanData.key(clan.name).contains(query) || ClanData.key(clan.tag).contains(query))
                .sorted(Comparator.comparing((ClanData.Clan clan) -> ClanData.key(clan.name))
                        .thenComparing(clan -> clan.id))
                .toList();
        // Four entries per page, at least one page. For example, 9 matches give (9+3)/4 = 3 pages.
        int pages = Math.max(1, (matches.size() + 3) / 4);
        session.page = Math.max(0, Math.min(pages - 1, session.page));
        List<ClanNetwork.Entry> entries = matches.stream().skip(session.page * 4L).limit(4L)
                .map(clan -> new ClanNetwork.Entry(clan.id, clan.name, clan.tag, clan.members.size())).toList();
        ClanData.Clan selected = atlas.targetClan == null ? null : clans.clan(atlas.targetClan);
        long now = System.currentTimeMillis();
        AtlasData.Signal signal = data.signals.get(atlas.ownerClan);
        List<ClanNetwork.AtlasResult> all = signal == null ? List.of() : signal.history.values().stream()
                .map(result -> {
                    ClanData.Clan current = clans.clan(result.target());
                    // Results saved with an empty name or tag fall back to the clan's current name
                    // or tag, or to a placeholder if the clan is gone.
                    String name = result.name().isEmpty() ? current == null ? "Прежний клан" : current.name : result.name();
                    String tag = result.tag().isEmpty() ? current == null ? "?" : current.tag : result.tag();
                    return new ClanNetwork.AtlasResult(result.id(), result.target(), name, tag,
                            result.message(), result.at(), result.atlas(), result.x(), result.z());
                })
                .filter(result -> ClanData.key(result.name()).contains(query) ||
                        ClanData.key(result.tag()).contains(query))
                .sorted(Comparator.comparingLong(ClanNetwork.AtlasResult::at).reversed()
                        .thenComparing(ClanNetwork.AtlasResult::id))
                .toList();
        int resultPages = Math.max(1, (all.size() + 3) / 4);
        session.resultPage = Math.clamp(session.resultPage, 0, resultPages - 1);
        // The history page is filled only in history view. The total counts are sent either way.
        List<ClanNetwork.AtlasResult> results = session.history
                ? all.stream().skip(session.resultPage * 4L).limit(4L).toList() : List.of();
        return new ClanNetwork.AtlasMenu(atlas.id, session.token,
                selected == null ? ClanNetwork.NONE : selected.id, selected == null ? "" : selected.name,
                selected == null ? "" : selected.tag, atlas.level, session.page, pages, matches.size(),
                (int) (AtlasScan.progress(atlas, now) * 100.0D), finished(atlas, now),
                AtlasScan.remaining(atlas, now), signal == null ? 0L : Math.max(0L, signal.nextAt - now),
                session.query, message, open, false, entries, session.history, session.frame != null,
                session.resultPage, resultPages, all.size(), signal == null ? 0 : signal.history.size(), results);
    }

    private void sendMenu(ServerPlayer player, TargetSession session, boolean open, String message) {
        PacketDistributor.sendToPlayer(player, menuView(session, open, message));
    }

    /**
     * Returns the signal text, or null when there is no owner or target, the scan is unfinished,
     * the owner clan is gone, owner and target are the same, or the cooldown is running. A target
     * clan that no longer exists is cleared. The cooldown is stored per owner clan, so all of that
     * clan's atlases share it.
     */
    private String pulse(AtlasData.Atlas atlas, long now) {
        if (atlas.ownerClan == null || atlas.targetClan == null || !finished(atlas, now)) return null;
        ClanData clans = ClanData.get(server);
        if (clans.clan(atlas.ownerClan) == null || atlas.ownerClan.equals(atlas.targetClan)) return null;
        ClanData.Clan target = clans.clan(atlas.targetClan);
        if (target == null) {
            atlas.targetClan = null;
            data.setDirty();
            return null;
        }
        AtlasData.Signal signal = data.signals.computeIfAbsent(atlas.ownerClan, ignored -> new AtlasData.Signal());
        if (now < signal.nextAt) return null;
        int dx = target.home.getX() - atlas.x;
        int dz = target.home.getZ() - atlas.z;
        double distance = Math.hypot(dx, dz);
        // Range is the atlas width in tiles times 1024 blocks from the atlas origin. Example at
        // level 2: the maximum is 3072, so a home at dx = 3000, dz = 4000 (5000 away) is out of
        // range, but at level 3 (5120) it is within range.
        double maximum = (atlas.level * 2 - 1) * 1024.0D;
        String result = "Сигнал [" + target.tag + "]: " + (distance > maximum
                ? "цель вне дальности атласа" : AtlasScan.bearing(dx, dz) + ", " + AtlasScan.distance(distance));
        signal.nextAt = now + AtlasScan.SIGNAL_COOLDOWN;
        signal.lastAt = now;
        signal.atlas = atlas.id;
        signal.target = target.id;
        signal.message = result;
        UUID resultId = UUID.randomUUID();
        // Each result keeps the target's name and tag as they were, so the history survives
        // renames and disbands.
        signal.history.put(resultId, new AtlasData.Result(resultId, target.id, target.name, target.tag, atlas.id,
                atlas.x, atlas.z, now, result));
        data.setDirty();
        return result;
    }

    /**
     * Owner-clan players who may use atlases and are within 16 blocks of the frame in its level.
     */
    private List<ServerPlayer> listeners(ItemFrame frame, AtlasData.Atlas atlas) {
        return server.getPlayerList().getPlayers().stream()
                .filter(player -> player.level() == frame.level() && player.distanceToSqr(frame.position()) <= 16.0D * 16.0D &&
                        ClanService.get(server).canUseAtlas(player) && ClanData.get(server)
                        .of(player.getUUID()) instanceof ClanData.Clan clan && clan.id.equals(atlas.ownerClan)).toList();
    }

    private void notifyResult(ItemFrame frame) {
        // A null player makes the sound audible to everyone nearby, including any player who
        // triggered it.
        server.overworld().playSound(null, frame.blockPosition(), SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.BLOCKS, 0.6F, 1.3F);
    }

    /**
     * Acts only on the centre tile in a frame. While scanning, it shows an action-bar status to
     * players within 8 blocks. When time is up but tiles are still rendering or revealing, it
     * shows the processing text instead. Once finished, it pulses only if a target is set and an
     * owner-clan listener is near. The cooldown inside pulse sets how often that happens.
     */
    private void updateFrame(ItemFrame frame, long now) {
        AtlasData.Atlas atlas = fromStack(frame.getItem());
        var tag = AtlasItems.tag(frame.getItem());
        if (atlas == null || tag.getInt("tileX") != 0 || tag.getInt("tileZ") != 0) return;
        if (!finished(atlas, now)) {
            String message = AtlasScan.remaining(atlas, now) > 0L
                    ? "Сканирование территории · " + (int) (AtlasScan.progress(atlas, now) * 100.0D) + "% · " +
                    AtlasScan.duration(AtlasScan.remaining(atlas, now))
                    : "Сканирование территории · завершение обработки…";
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player.level() == frame.level() && player.distanceToSqr(frame.position()) <= 64.0D) player.displayClientMessage(Component.literal(message), true);
            }
            return;
        }
        if (atlas.targetClan == null || listeners(frame, atlas).isEmpty()) return;
        if (pulse(atlas, now) != null) notifyResult(frame);
    }

    /**
     * Summary over all atlases: rendered tiles out of total, fully revealed tiles, renders in
     * flight and failed renders.
     */
    public String status() {
        long total = data.atlases.values().stream().mapToLong(atlas -> atlas.tiles.size()).sum();
        long ready = data.atlases.values().stream().flatMap(atlas -> atlas.tiles.values().stream())
                .filter(tile -> tile.ready).count();
        long mapsComplete = data.atlases.values().stream().flatMap(atlas -> atlas.tiles.values().stream())
                .filter(tile -> tile.revealed == 16_384).count();
        return "Схем подготовлено: " + ready + "/" + total + ". Полностью открытых частей: " + mapsComplete +
                ". В обработке: " + queued.size() + ". Ошибок: " + failed.size();
    }

    /**
     * Failed tiles are still not ready, so the next ticks queue them again.
     */
    public void retry() { failed.clear(); }

    /**
     * closed is set first so that tick stops acting. shutdownNow interrupts a running render and
     * clears the queued jobs. This does not remove the service from SERVERS, which stop does.
     */
    @Override public void close() { closed = true; worker.shutdownNow(); results.clear(); }
}
