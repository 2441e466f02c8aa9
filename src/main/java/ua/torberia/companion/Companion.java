/*
 * Mod entry point that registers the island lake feature, the island ore height placement
 * modifier, the common config, the command tree and four game-event listeners. travel cancels
 * dimension changes into dimensions that Settings closes and counts them. playerTick sends any
 * player found inside a closed dimension back to the Overworld spawn. chunkLoad queues Overworld
 * chunks, and the server tick drains at most CHUNKS_PER_TICK of them per tick. For each drained
 * chunk it adds oil, and for newly generated chunks it also adds ruins and mark 4 in Progress.
 */
package ua.torberia.companion;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(Companion.ID)
public final class Companion {
    public static final String ID = "torberia_companion";

    /**
     * Deferred registers hold their entries until the constructor attaches them to the mod bus.
     * The static block runs before any instance exists, so island_lake is queued before
     * FEATURES.register(bus).
     */
    private static final DeferredRegister<Feature<?>> FEATURES = DeferredRegister.create(Registries.FEATURE, ID);
    private static final DeferredRegister<PlacementModifierType<?>> PLACEMENT_MODIFIERS = DeferredRegister.create(Registries.PLACEMENT_MODIFIER_TYPE, ID);
    /**
     * The inner lambda is the PlacementModifierType itself, whose only job is to supply
     * IslandOreHeight.CODEC.
     */
    static final DeferredHolder<PlacementModifierType<?>, PlacementModifierType<IslandOreHeight>> ISLAND_ORE_HEIGHT =
        PLACEMENT_MODIFIERS.register("island_ore_height", () -> () -> IslandOreHeight.CODEC);
    static {
        FEATURES.register("island_lake", IslandLakeFeature::new);
    }
    /**
     * Counts cancelled trips per dimension for the life of the server process. The status command
     * reads these counters, and nothing here resets them.
     */
    public static final AtomicLong NETHER_DENIED = new AtomicLong();
    public static final AtomicLong END_DENIED = new AtomicLong();

    /**
     * A chunk queued on load, where fresh records whether the load event reported it as newly
     * generated.
     */
    private record Pending(ServerLevel level, LevelChunk chunk, boolean fresh) {}
    private final ConcurrentLinkedQueue<Pending> pending = new ConcurrentLinkedQueue<>();

    public Companion(IEventBus bus, ModContainer container) {
        FEATURES.register(bus);
        PLACEMENT_MODIFIERS.register(bus);
        container.registerConfig(ModConfig.Type.COMMON, Settings.SPEC, "torberia-companion-common.toml");
        NeoForge.EVENT_BUS.addListener(this::travel);
        NeoForge.EVENT_BUS.addListener(this::playerTick);
        NeoForge.EVENT_BUS.addListener(this::chunkLoad);
        NeoForge.EVENT_BUS.addListener(this::tick);
        NeoForge.EVENT_BUS.addListener(Commands::register);
    }

    /**
     * Compares by reference against the vanilla Nether and End keys, so no other dimension is ever
     * reported as blocked.
     */
    public static boolean blocked(ResourceKey<Level> dimension) {
        return (dimension == Level.NETHER && Settings.BLOCK_NETHER.get())
            || (dimension == Level.END && Settings.BLOCK_END.get());
    }

    private void travel(EntityTravelToDimensionEvent event) {
        if (deny(event.getEntity(), event.getDimension())) {
            event.setCanceled(true);
        }
    }

    /**
     * On the logical server, for a blocked target, it bumps that dimension's counter, shows any
     * player an action-bar message and returns true. On the client it always returns false.
     */
    public static boolean deny(Entity entity, ResourceKey<Level> dimension) {
        if (!entity.level().isClientSide() && blocked(dimension)) {
            if (dimension == Level.NETHER) {
                NETHER_DENIED.incrementAndGet();
            }
            if (dimension == Level.END) {
                END_DENIED.incrementAndGet();
            }
            if (entity instanceof ServerPlayer player) {
                player.displayClientMessage(Component.literal("TorbeRia: это измерение закрыто. Нужные материалы доступны в Верхнем мире."), true);
            }
            return true;
        }
        return false;
    }

    /**
     * For each server-side player in a closed dimension, it teleports them to the centre of the
     * Overworld shared spawn block and keeps their rotation.
     */
    private void playerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player && blocked(player.level().dimension())) {
            ServerLevel target = player.getServer().overworld();
            BlockPos pos = target.getSharedSpawnPos();
            player.teleportTo(target, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, player.getYRot(), player.getXRot());
            player.displayClientMessage(Component.literal("TorbeRia: это измерение закрыто. Вы возвращены на спавн."), false);
        }
    }

    /**
     * Accepts only chunks whose own level is this event's Overworld level.
     */
    private void chunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level && level == level.getServer().overworld()
            && event.getChunk() instanceof LevelChunk chunk && chunk.getLevel() == level) {
            // New chunks are always queued; already generated ones only when oil retrogen is enabled.
            if (event.isNewChunk() || Settings.RETROGEN_OIL.get()) {
                pending.add(new Pending(level, chunk, event.isNewChunk()));
            }
        }
    }

    /**
     * Polls up to CHUNKS_PER_TICK entries and returns early once the queue is empty. An entry is
     * used only if its level belongs to this server and the chunk object is still the one loaded
     * at its position. Otherwise it is dropped without work. Each valid entry gets Oil.populate
     * with force off.
     */
    private void tick(ServerTickEvent.Post event) {
        for (int n = 0; n < Settings.CHUNKS_PER_TICK.get(); n++) {
            Pending item = pending.poll();
            if (item == null) return;
            if (item.level.getServer() == event.getServer()
                && item.level.getChunkSource().getChunkNow(item.chunk.getPos().x, item.chunk.getPos().z) == item.chunk) {
                Oil.populate(item.level, item.chunk, false);
                if (item.fresh) {
                    // Fresh chunks get mark 4 so that /torberia resources populate skips them.
                    Progress.get(item.level).mark(item.chunk.getPos().toLong(), 4);
                    // Passes a null type, and the result is not checked.
                    Ruins.generate(item.level, item.chunk, null);
                }
            }
        }
    }

}
