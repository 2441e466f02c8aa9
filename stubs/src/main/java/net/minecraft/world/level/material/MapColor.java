// Stand-in for Minecraft's map colours; a packed id is id * 4 + brightness id.
package net.minecraft.world.level.material;

public final class MapColor {
    /**
     * These ids differ from Minecraft's, where for example STONE is 11 and WATER is 12, so packed
     * bytes from this stub do not match real maps.
     */
    public static final MapColor NONE = new MapColor(0, 0x000000);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor STONE = new MapColor(3, 0x707070);
    public static final MapColor DIRT = new MapColor(4, 0x976D4D);
    public static final MapColor WATER = new MapColor(5, 0x4040FF);
    public static final MapColor PLANT = new MapColor(6, 0x007C00);
    public static final MapColor WOOD = new MapColor(7, 0x8F7748);
    public static final MapColor SNOW = new MapColor(8, 0xFFFFFF);
    public static final MapColor COLOR_GRAY = new MapColor(9, 0x4C4C4C);
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(10, 0x999999);
    public static final MapColor COLOR_LIGHT_GREEN = new MapColor(11, 0x7FCC19);
    public static final MapColor COLOR_CYAN = new MapColor(12, 0x4C7F99);
    public static final MapColor GOLD = new MapColor(13, 0xFAEE4D);
    public static final MapColor TERRACOTTA_BLUE = new MapColor(14, 0x4C3E5C);
    public static final MapColor NETHER = new MapColor(15, 0x700200);
    public final int id;
    public final int col;

    private MapColor(int id, int col) { this.id = id; this.col = col; }

    public int calculateRGBColor(Brightness brightness) {
        int r = (col >> 16 & 0xFF) * brightness.modifier / 255;
        int g = (col >> 8 & 0xFF) * brightness.modifier / 255;
        int b = (col & 0xFF) * brightness.modifier / 255;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    public byte getPackedId(Brightness brightness) { return (byte) (id << 2 | brightness.id); }

    public enum Brightness {
        /**
         * LOW, with id 0 and modifier 180 in Minecraft, is missing here, so no packed id ends in
         * the two bits 00.
         */
        NORMAL(1, 220), HIGH(2, 255), LOWEST(3, 135);

        public final int id;
        public final int modifier;

        Brightness(int id, int modifier) { this.id = id; this.modifier = modifier; }
    }
}
