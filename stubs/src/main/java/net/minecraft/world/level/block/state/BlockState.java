// Stand-in for Minecraft's block state.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return block.inTag(tag); }

    public boolean isAir() { return block.kind() == Block.Kind.AIR; }

    public boolean canBeReplaced() {
        return block.kind() == Block.Kind.AIR || block.kind() == Block.Kind.FLUID || block.kind() == Block.Kind.PLANT;
    }

    public FluidState getFluidState() { return new FluidState(block.kind() == Block.Kind.FLUID || block == Blocks.KELP); }

    public boolean blocksMotion() { return block.kind() == Block.Kind.SOLID || block.kind() == Block.Kind.PARTIAL; }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return block.kind() == Block.Kind.SOLID; }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return block.mapColor(); }

    /**
     * Every block except kelp survives anywhere in this stub, whereas in Minecraft plants, cactus
     * and snow layers also check the block below them.
     */
    public boolean canSurvive(BlockGetter level, BlockPos pos) {
        if (block != Blocks.KELP) return true;
        BlockState below = level.getBlockState(pos.below());
        return level.getBlockState(pos).getFluidState().water()
                && (below.isCollisionShapeFullBlock(level, pos.below()) || below.is(Blocks.KELP));
    }

    @Override
    public String toString() { return "Block{" + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block) + "}"; }
}
