// Stand-in for Minecraft's server level: chunks, entities, block entities, saved data and maps.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements WorldGenLevel {
    private static final SavedData.Factory<MapItemSavedData> MAPS = new SavedData.Factory<>(MapItemSavedData::new, MapItemSavedData::load, null);
    private static final SavedData.Factory<MapIndex> MAP_INDEX = new SavedData.Factory<>(MapIndex::new, MapIndex::load, null);
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final List<Entity> entities;
    private final long seed;
    private BlockPos spawn = BlockPos.ZERO;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, NoiseBasedChunkGenerator generator, long seed,
            Map<Long, LevelChunk> chunks, List<Entity> entities, Map<String, CompoundTag> saved) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        this.entities = entities;
        this.chunkSource = new ServerChunkCache(this, generator, new RandomState(generator.density()), chunks);
        this.dataStorage = new DimensionDataStorage(saved, dimension.location() + "/", server.registryAccess());
        entities.forEach(entity -> entity.setLevel(this));
    }

    public MinecraftServer getServer() { return server; }

    @Override
    public ServerLevel getLevel() { return this; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    @Override
    public LevelChunk getChunk(int x, int z) { return chunkSource.getChunk(x, z); }

    @Override
    public long getSeed() { return seed; }

    public RegistryAccess registryAccess() { return server.registryAccess(); }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public BlockPos getSharedSpawnPos() { return spawn; }

    public void setDefaultSpawnPos(BlockPos pos) { spawn = pos; }

    @Override
    public BlockState getBlockState(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < 0 || pos.getY() >= LevelChunk.HEIGHT) return false;
        LevelChunk chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        chunk.setBlockState(pos, state);
        // Flags are ignored and an unchanged state still counts as a change, so the block entity
        // is always replaced and true returned, whereas Minecraft returns false and leaves
        // everything alone for the same state and uses the flags for neighbour updates and client
        // sync.
        chunk.setBlockEntity(pos, state.getBlock().newBlockEntity(pos, state));
        return true;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockEntity(pos); }

    /**
     * Plays nothing, unlike Minecraft, which sends the sound to nearby players.
     */
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public List<Entity> getAllEntities() { return List.copyOf(entities); }

    public List<ServerPlayer> players() {
        return entities.stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList();
    }

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        return entities.add(entity);
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    public MapId getFreeMapId() {
        // Map ids and map data live in this level's own storage, so each dimension counts ids from
        // 0 on its own; Minecraft keeps both in the overworld's storage whatever the dimension.
        MapIndex index = dataStorage.computeIfAbsent(MAP_INDEX, "idcounts");
        index.setDirty();
        return new MapId(index.next++);
    }

    public void setMapData(MapId id, MapItemSavedData data) { dataStorage.set("map_" + id.id(), data); }

    public MapItemSavedData getMapData(MapId id) { return dataStorage.getIfPresent(MAPS, "map_" + id.id()); }

    public void tickChunks() {
        Set<Long> wanted = new HashSet<>();
        for (ServerPlayer player : players()) {
            ChunkPos center = new ChunkPos(player.blockPosition());
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) wanted.add(ChunkPos.asLong(center.x + dx, center.z + dz));
        }
        chunkSource.keepLoaded(wanted);
    }

    private static final class MapIndex extends SavedData {
        int next;

        static MapIndex load(CompoundTag tag, HolderLookup.Provider lookup) {
            MapIndex index = new MapIndex();
            index.next = tag.getInt("map");
            return index;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
            tag.putInt("map", next);
            return tag;
        }
    }
}
