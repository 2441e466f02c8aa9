// Stand-in for Minecraft's lootable container block entity (a chest): its loot table and seed.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;

public class RandomizableContainerBlockEntity extends BlockEntity {
    private ResourceKey<?> lootTable;
    private long lootTableSeed;

    public RandomizableContainerBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    public void setLootTable(ResourceKey<?> table, long seed) {
        lootTable = table;
        lootTableSeed = seed;
    }

    public ResourceKey<?> getLootTable() { return lootTable; }
}
