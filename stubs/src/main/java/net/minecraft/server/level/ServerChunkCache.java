// Stand-in for Minecraft's server chunk cache: generates chunks on first request, keeps a loaded set, posts ChunkEvent.Load.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public final class ServerChunkCache {
    private final ServerLevel level;
    private final NoiseBasedChunkGenerator generator;
    private final RandomState randomState;
    private final Map<Long, LevelChunk> chunks;
    private final Set<Long> loaded = new HashSet<>();

    ServerChunkCache(ServerLevel level, NoiseBasedChunkGenerator generator, RandomState randomState, Map<Long, LevelChunk> chunks) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
        this.chunks = chunks;
        chunks.values().forEach(chunk -> chunk.setLevel(level));
    }

    public ChunkGenerator getGenerator() { return generator; }

    public RandomState randomState() { return randomState; }

    public LevelChunk getChunkNow(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        return loaded.contains(key) ? chunks.get(key) : null;
    }

    LevelChunk generated(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk != null) return chunk;
        chunk = new LevelChunk(level, new ChunkPos(x, z));
        generator.fillFromNoise(chunk);
        chunks.put(key, chunk);
        return chunk;
    }

    public LevelChunk getChunk(int x, int z) {
        LevelChunk chunk = generated(x, z);
        boolean fresh = !chunk.decorated;
        if (fresh) {
            chunk.decorated = true;
            generator.applyBiomeDecoration(new WorldGenRegion(level, chunk), chunk);
        }
        if (loaded.add(ChunkPos.asLong(x, z))) NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, fresh));
        return chunk;
    }

    void keepLoaded(Set<Long> wanted) {
        for (long key : wanted) getChunk(ChunkPos.getX(key), ChunkPos.getZ(key));
        // Chunks dropped from the loaded set post no ChunkEvent.Unload, unlike NeoForge, and stay
        // in the chunk map to be reused when asked for again.
        loaded.retainAll(wanted);
    }
}
