// Stand-in for Minecraft's live chunk: its level and block entities.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk extends ChunkAccess {
    private Level level;
    public boolean decorated;
    final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() { return level; }

    public void setLevel(Level level) {
        this.level = level;
        blockEntities.values().forEach(entity -> entity.setLevel(level));
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /**
     * setBlockState never creates block entities in this stub, unlike Minecraft's LevelChunk, so
     * callers must add them here.
     */
    public void setBlockEntity(BlockPos pos, BlockEntity entity) {
        if (entity == null) blockEntities.remove(pos);
        else {
            entity.setLevel(level);
            blockEntities.put(pos, entity);
        }
    }
}
