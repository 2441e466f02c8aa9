// Stand-in for Minecraft's built-in registries (the placed-feature registry is kept here too).
package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new HashMap<>();
    public static final Registry<Block> BLOCK = create(Registries.BLOCK, "air");
    public static final Registry<Item> ITEM = create(Registries.ITEM, "air");
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = create(Registries.RECIPE_SERIALIZER, null);
    public static final Registry<Feature<?>> FEATURE = create(Registries.FEATURE, null);
    public static final Registry<PlacementModifierType<?>> PLACEMENT_MODIFIER_TYPE = create(Registries.PLACEMENT_MODIFIER_TYPE, null);
    /**
     * Placed features sit in a built-in registry here, whereas in Minecraft they are data-driven
     * and reached through the server's registry access rather than through BuiltInRegistries.
     */
    public static final Registry<PlacedFeature> PLACED_FEATURE = create(Registries.PLACED_FEATURE, null);

    private static <T> Registry<T> create(ResourceKey<Registry<T>> key, String defaultPath) {
        Registry<T> registry = new Registry<>(key, defaultPath == null ? null : ResourceLocation.withDefaultNamespace(defaultPath));
        ALL.put(key, registry);
        return registry;
    }

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<?> key) {
        Registry<T> registry = (Registry<T>) ALL.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry " + key);
        return registry;
    }

    private BuiltInRegistries() {}
}
