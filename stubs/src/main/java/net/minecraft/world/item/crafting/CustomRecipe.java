// Stand-in for Minecraft's code-defined crafting recipe.
package net.minecraft.world.item.crafting;

public abstract class CustomRecipe implements CraftingRecipe {
    /**
     * Category ignored here.
     */
    public CustomRecipe(CraftingBookCategory category) {
    }
}
