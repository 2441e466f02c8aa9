// Stand-in for Minecraft's generation region: the chunk being generated, not a Level; outside it, read-only.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess chunk;

    public WorldGenRegion(ServerLevel level, ChunkAccess chunk) {
        this.level = level;
        this.chunk = chunk;
    }

    private boolean inside(BlockPos pos) { return new ChunkPos(pos).equals(chunk.getPos()); }

    @Override
    public ServerLevel getLevel() { return level; }

    @Override
    public ChunkAccess getChunk(int x, int z) {
        return chunk.getPos().x == x && chunk.getPos().z == z ? chunk : level.getChunkSource().generated(x, z);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) { return inside(pos) ? chunk.getBlockState(pos) : getChunk(pos).getBlockState(pos); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Only the centre chunk is writable here, while Minecraft's region also accepts writes to
        // neighbouring chunks within its write radius.
        if (!inside(pos)) return false;
        chunk.setBlockState(pos, state);
        return true;
    }

    @Override
    public int getMinBuildHeight() { return level.getMinBuildHeight(); }

    @Override
    public long getSeed() { return level.getSeed(); }
}
