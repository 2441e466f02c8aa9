// Stand-in for Minecraft's item frame entity.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private final boolean fixed;

    public ItemFrame(Level level, BlockPos pos, boolean fixed) {
        super(level);
        this.fixed = fixed;
        setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack stack) { setItem(stack, true); }

    /**
     * Stores the stack itself and ignores update; Minecraft stores a one-item copy.
     */
    public void setItem(ItemStack stack, boolean update) { item = stack.isEmpty() ? ItemStack.EMPTY : stack; }

    @Override
    public CompoundTag saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        tag.putBoolean("Fixed", fixed);
        return tag;
    }
}
