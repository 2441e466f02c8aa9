// Stand-in for Minecraft's serializer of recipes that only carry a category.
package net.minecraft.world.item.crafting;

import java.util.Locale;

import com.google.gson.JsonObject;

public final class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    private final Factory<T> factory;

    public SimpleCraftingRecipeSerializer(Factory<T> factory) { this.factory = factory; }

    @Override
    public T fromJson(JsonObject json) {
        // Minecraft decodes recipes through codecs; here an unknown category makes valueOf throw.
        String category = json.has("category") ? json.get("category").getAsString() : "misc";
        return factory.create(CraftingBookCategory.valueOf(category.toUpperCase(Locale.ROOT)));
    }

    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> {
        T create(CraftingBookCategory category);
    }
}
