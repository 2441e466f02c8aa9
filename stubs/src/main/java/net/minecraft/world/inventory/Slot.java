// Stand-in for Minecraft's menu slot over an inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final Inventory inventory;
    private final int index;

    /**
     * Minecraft's Slot constructor also takes screen x and y.
     */
    public Slot(Inventory inventory, int index) {
        this.inventory = inventory;
        this.index = index;
    }

    public ItemStack getItem() { return inventory.getItem(index); }

    public void setChanged() { inventory.setChanged(); }
}
