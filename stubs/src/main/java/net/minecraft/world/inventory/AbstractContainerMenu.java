// Stand-in for Minecraft's container menu: its slots.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;

public class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();

    /**
     * Unlike Minecraft's constructor, this one adds a slot for every inventory index.
     */
    public AbstractContainerMenu(Inventory inventory) {
        for (int i = 0; i < inventory.getContainerSize(); i++) slots.add(new Slot(inventory, i));
    }
}
