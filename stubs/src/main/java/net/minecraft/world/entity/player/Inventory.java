// Stand-in for Minecraft's player inventory: 36 slots, a selected hotbar slot and an offhand.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final ItemStack[] items = new ItemStack[36];
    public ItemStack offhand = ItemStack.EMPTY;
    public int selected;

    public Inventory() { Arrays.fill(items, ItemStack.EMPTY); }

    public int getContainerSize() { return items.length; }

    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack stack) { items[slot] = stack.isEmpty() ? ItemStack.EMPTY : stack; }

    public ItemStack getSelected() { return items[selected]; }

    /**
     * Takes the first empty slot; Minecraft merges into matching stacks first.
     */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].isEmpty()) {
                items[i] = stack;
                return true;
            }
        }
        return false;
    }

    public void setChanged() {
    }
}
