/*
 * A crafting recipe checked in code: the centre of a 3×3 grid must hold a filled map bound to an
 * atlas, which is the central part at level 1 or 2. All eight other slots must hold one Create
 * item, chosen by that level. The result is an expansion kit that carries the map's atlas tag with
 * the level raised by one.
 */
package ua.torberia.clans;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public final class AtlasUpgradeRecipe extends CustomRecipe {
    public AtlasUpgradeRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Only an exact 3×3 grid matches; slot 4 is the centre in row-major order.
        if (input.width() != 3 || input.height() != 3) return false;
        ItemStack center = input.getItem(4);
        CompoundTag tag = AtlasItems.tag(center);
        int tier = tag.getInt("level");
        if (!center.is(Items.FILLED_MAP) || !center.has(DataComponents.MAP_ID) || !tag.hasUUID("id")
                || tag.getInt("tileX") != 0 || tag.getInt("tileZ") != 0 || tier < 1 || tier > 2) return false;
        ResourceLocation ingredient = ResourceLocation.fromNamespaceAndPath("create",
                tier == 1 ? "brass_ingot" : "precision_mechanism");
        // Items are compared by registry key, so empty slots, which are air, fail the match.
        for (int i = 0; i < 9; i++) if (i != 4 && !BuiltInRegistries.ITEM.getKey(input.getItem(i).getItem()).equals(ingredient)) return false;
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider lookup) {
        // The tag is a copy, so the map in the grid is not changed; a level 1 map yields a kit
        // tagged level 2.
        CompoundTag tag = AtlasItems.tag(input.getItem(4));
        tag.putInt("level", tag.getInt("level") + 1);
        ItemStack result = new ItemStack(AtlasItems.EXPANSION.get());
        AtlasItems.tag(result, tag);
        return result;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return width >= 3 && height >= 3;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return AtlasItems.UPGRADE.get();
    }
}
