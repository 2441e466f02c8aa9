// Stand-in for Minecraft's item list (the items the mods use).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    /**
     * All plain Items here, unlike Minecraft's item subclasses.
     */
    public static final Item AIR = register("air");
    public static final Item FILLED_MAP = register("filled_map");
    public static final Item COMPASS = register("compass");
    public static final Item WHITE_BANNER = register("white_banner");

    private static Item register(String name) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), new Item(new Item.Properties()));
    }

    private Items() {}
}
