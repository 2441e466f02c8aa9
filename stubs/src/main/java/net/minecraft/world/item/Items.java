// Stand-in for Minecraft's item list (the items the mods use).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = register("air", 64);
    public static final Item FILLED_MAP = register("filled_map", 64);
    public static final Item COMPASS = register("compass", 64);
    public static final Item WHITE_BANNER = register("white_banner", 16);

    private static Item register(String name, int stack) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), new Item(new Item.Properties().stacksTo(stack)));
    }

    private Items() {}
}
