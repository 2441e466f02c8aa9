// Stand-in for Minecraft's map data: centre, scale, lock and 128 x 128 packed colours.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public final class MapItemSavedData extends SavedData {
    public int centerX, centerZ;
    public byte scale;
    public boolean locked;
    public String dimension = "minecraft:overworld";
    public byte[] colors = new byte[16384];

    public static MapItemSavedData load(CompoundTag tag, HolderLookup.Provider lookup) {
        MapItemSavedData data = new MapItemSavedData();
        data.dimension = tag.getString("dimension");
        data.centerX = tag.getInt("xCenter");
        data.centerZ = tag.getInt("zCenter");
        data.scale = tag.getByte("scale");
        data.locked = tag.getBoolean("locked");
        byte[] colors = tag.getByteArray("colors");
        if (colors.length == 16384) data.colors = colors.clone();
        return data;
    }

    public void updateColor(int x, int z, byte color) {
        if (colors[x + z * 128] != color) {
            colors[x + z * 128] = color;
            setDirty();
        }
    }

    /**
     * Writes only dimension, centre, scale, lock and colours, unlike Minecraft's map data, which
     * also saves tracking flags, banners and frames.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        tag.putString("dimension", dimension);
        tag.putInt("xCenter", centerX);
        tag.putInt("zCenter", centerZ);
        tag.putByte("scale", scale);
        tag.putBoolean("locked", locked);
        tag.putByteArray("colors", colors);
        return tag;
    }
}
