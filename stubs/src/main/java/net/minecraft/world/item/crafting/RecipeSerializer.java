// Stand-in for Minecraft's recipe serializer: builds a recipe from its data JSON.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;

public interface RecipeSerializer<T extends Recipe<?>> {
    T fromJson(JsonObject json);
}
