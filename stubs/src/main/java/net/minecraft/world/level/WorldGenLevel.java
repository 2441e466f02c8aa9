// Stand-in for Minecraft's level view used by world generation (a generation region or the live level).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public interface WorldGenLevel extends BlockGetter {
    ServerLevel getLevel();

    ChunkAccess getChunk(int x, int z);

    default ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    boolean setBlock(BlockPos pos, BlockState state, int flags);

    int getMinBuildHeight();

    long getSeed();
}
