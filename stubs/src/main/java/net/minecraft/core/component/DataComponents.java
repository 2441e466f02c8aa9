// Stand-in for Minecraft's item data components used by the mods.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
    /**
     * Only a name; Minecraft's types are registered with codecs.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("custom_data");
    public static final DataComponentType<MapId> MAP_ID = new DataComponentType<>("map_id");
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("custom_name");

    private DataComponents() {}
}
