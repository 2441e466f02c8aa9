// Stand-in for Minecraft's block: a single state with the few properties the mods read.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.BlockPos;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public class Block {
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;
    final MapColor mapColor;
    final Set<TagKey<Block>> tags;
    final Kind kind;
    private final BlockState state = new BlockState(this);

    public Block(Kind kind, MapColor mapColor, Set<TagKey<Block>> tags) {
        this.kind = kind;
        this.mapColor = mapColor;
        this.tags = tags;
    }

    public BlockState defaultBlockState() { return state; }

    /**
     * Gives null for every block here except the chest and spawner overrides in Blocks; Minecraft
     * declares this method on EntityBlock, not on Block.
     */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    public Kind kind() { return kind; }

    public MapColor mapColor() { return mapColor; }

    public boolean inTag(TagKey<Block> tag) { return tags.contains(tag); }

    public enum Kind {
        AIR, SOLID, FLUID, PLANT, PARTIAL
    }
}
