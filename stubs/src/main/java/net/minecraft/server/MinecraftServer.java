// Stand-in for Minecraft's server: levels, players, task queue and the tick loop; its world outlives a stop.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final World world;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final RecipeManager recipeManager = new RecipeManager(ModList.get().ids());
    private final Commands commands = new Commands();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public final List<Component> consoleOutput = new ArrayList<>();

    public MinecraftServer(World world) {
        this.world = world;
        this.playerList = new PlayerList(world.ops);
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(0, 256), 0);
        DensityFunction empty = context -> -1;
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            boolean overworld = key == Level.OVERWORLD;
            // Only the overworld gets the world's density and decoration; the Nether and End get a
            // constant density of -1 and no decoration, unlike the terrain Minecraft generates for
            // them.
            NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(settings, overworld ? world.density : empty,
                    overworld ? world.decoration : null);
            levels.put(key, new ServerLevel(this, key, generator, world.seed, world.chunks.computeIfAbsent(key, k -> new HashMap<>()),
                    world.entities.computeIfAbsent(key, k -> new ArrayList<>()), world.saved));
        }
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public PlayerList getPlayerList() { return playerList; }

    public ServerScoreboard getScoreboard() { return world.scoreboard; }

    public RecipeManager getRecipeManager() { return recipeManager; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public Commands getCommands() { return commands; }

    public World world() { return world; }

    public void execute(Runnable task) { tasks.add(task); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, overworld(), Vec3.ZERO, 4, consoleOutput);
    }

    public CommandSourceStack commandSource(ServerPlayer player) {
        // Any op gets permission level 4 and everyone else 0, whereas Minecraft takes an op's
        // configured level from the ops list.
        return new CommandSourceStack(this, player, player.serverLevel(), player.position(),
                playerList.isOp(player.getUUID()) ? 4 : 0, player.messages);
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        for (ServerLevel level : levels.values()) level.tickChunks();
        // Only the Post tick events are posted for the server, players and entities; NeoForge also
        // posts the matching Pre events before each tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            player.tickCount++;
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        for (ServerLevel level : levels.values()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof ServerPlayer || entity.isRemoved()) continue;
                entity.tickCount++;
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
            }
        }
    }

    public void saveAll() {
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
    }

    public static final class World {
        final long seed;
        final DensityFunction density;
        final BiConsumer<WorldGenLevel, ChunkAccess> decoration;
        public final Map<String, CompoundTag> saved = new HashMap<>();
        final Map<ResourceKey<Level>, Map<Long, LevelChunk>> chunks = new HashMap<>();
        final Map<ResourceKey<Level>, List<Entity>> entities = new HashMap<>();
        final ServerScoreboard scoreboard = new ServerScoreboard();
        final Set<UUID> ops = new HashSet<>();
        public final Map<UUID, ServerPlayer> players = new HashMap<>();

        public World(long seed, DensityFunction density, BiConsumer<WorldGenLevel, ChunkAccess> decoration) {
            this.seed = seed;
            this.density = density;
            this.decoration = decoration;
        }
    }
}
