// Stand-in for Minecraft's block entity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockPos pos;
    private final BlockState state;
    private boolean changed;
    private Level level;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    public BlockState getBlockState() { return state; }

    public Level getLevel() { return level; }

    public void setLevel(Level level) { this.level = level; }

    /**
     * Only sets a flag here, whereas Minecraft also marks the chunk as needing a save.
     */
    public void setChanged() { changed = true; }
}
