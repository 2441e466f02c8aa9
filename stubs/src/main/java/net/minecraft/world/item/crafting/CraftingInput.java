// Stand-in for Minecraft's crafting grid input.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public record CraftingInput(int width, int height, List<ItemStack> items) {
    /**
     * Keeps empty edges; Minecraft trims them.
     */
    public static CraftingInput of(int width, int height, List<ItemStack> items) { return new CraftingInput(width, height, items); }

    public ItemStack getItem(int index) { return items.get(index); }
}
