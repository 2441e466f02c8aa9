/*
 * Builds a 128×128 map image, one byte per pixel in MapColor packed ids, by sampling a density
 * function down from the top of each 16-block cell. labels then overwrites parts of that image
 * with a coordinate caption, a north mark and an optional centre cross, using a 3×5 bitmap font.
 * render checks the thread's interrupt flag once per row and throws CancellationException, so it
 * can run as a cancellable background task.
 */
package ua.torberia.clans;

import java.util.concurrent.CancellationException;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.material.MapColor;

/** Renders a 2048×2048 block area into a 128×128 map image, one pixel per 16 blocks. */
public final class AtlasRaster {
    public static final int TILE_BLOCKS = 2048;
    /**
     * 2048 / 16 = 128, the width and height of every image array here.
     */
    public static final int PIXEL_BLOCKS = 16;
    public static final int IMAGE_VERSION = 2;

    public static byte[] render(DensityFunction density, int centerX, int centerZ, int minY, int maxY) {
        byte[] result = new byte[128 * 128];
        for (int pz = 0; pz < 128; pz++) {
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            // Samples at the middle of each cell: with centerZ=0 and pz=0, z = -1024 + 0 + 8 =
            // -1016.
            int z = centerZ - TILE_BLOCKS / 2 + pz * PIXEL_BLOCKS + PIXEL_BLOCKS / 2;
            for (int px = 0; px < 128; px++) {
                int x = centerX - TILE_BLOCKS / 2 + px * PIXEL_BLOCKS + PIXEL_BLOCKS / 2;
                // Highest solid sample from the top, in steps of 8 blocks.
                int top = Integer.MIN_VALUE;
                // Any positive density counts as solid; with 8-block steps the reported top can be
                // up to 7 blocks below the real surface.
                for (int y = maxY; y >= minY; y -= 8) {
                    if (density.compute(new DensityFunction.SinglePointContext(x, y, z)) > 0) {
                        top = y;
                        break;
                    }
                }
                // Grid lines fall where the cell's edge is a multiple of 512 blocks: x=-1016 gives
                // -1024, floorMod 0, so that column is a line.
                boolean grid = Math.floorMod(x - PIXEL_BLOCKS / 2, 512) == 0
                        || Math.floorMod(z - PIXEL_BLOCKS / 2, 512) == 0;
                // Gray grid lines are drawn only on empty cells; solid ground uses light gray when
                // top is at least 160 and light green otherwise.
                MapColor color = top == Integer.MIN_VALUE ? grid ? MapColor.COLOR_GRAY : MapColor.TERRACOTTA_BLUE
                        : top >= 160 ? MapColor.COLOR_LIGHT_GRAY : MapColor.COLOR_LIGHT_GREEN;
                MapColor.Brightness shade = top == Integer.MIN_VALUE ? MapColor.Brightness.LOWEST
                        : Math.floorDiv(top, 16) % 2 == 0 ? MapColor.Brightness.NORMAL : MapColor.Brightness.HIGH;
                result[px + pz * 128] = color.getPackedId(shade);
            }
        }
        return result;
    }

    /**
     * Draws in place: a background box on rows 120-127 at the bottom left, sized to the caption,
     * and a 9×9 box at the top right for the north letter.
     */
    public static void labels(byte[] pixels, int x, int z, boolean center) {
        byte ink = MapColor.SAND.getPackedId(MapColor.Brightness.HIGH);
        byte paper = MapColor.COLOR_GRAY.getPackedId(MapColor.Brightness.LOWEST);
        String text = "X" + x + " Z" + z;
        // Box width is 4 pixels per character plus 4, capped at 128: "X0 Z0" gives 24 pixels.
        for (int py = 120; py < 128; py++)
            for (int px = 0; px < Math.min(128, text.length() * 4 + 4); px++)
                pixels[px + py * 128] = paper;
        text(pixels, text, 2, 122, ink);
        for (int py = 1; py < 10; py++)
            for (int px = 118; px < 127; px++) pixels[px + py * 128] = paper;
        text(pixels, "N", 121, 3, ink);
        if (center) {
            byte marker = MapColor.GOLD.getPackedId(MapColor.Brightness.HIGH);
            for (int offset = -2; offset <= 2; offset++) {
                // Draws both arms of a five-pixel plus centred on pixel (64, 64); the centre pixel
                // is written twice.
                pixels[64 + offset + 64 * 128] = marker;
                pixels[64 + (64 + offset) * 128] = marker;
            }
        }
    }

    /**
     * Each glyph is read row-major, 3 columns by 5 rows, and characters advance 4 pixels.
     * Characters missing from symbols still advance but draw nothing, and pixels past column or
     * row 127 are dropped.
     */
    private static void text(byte[] pixels, String text, int x, int y, byte ink) {
        String symbols = "0123456789-XZN";
        String[] glyphs = {"111101101101111","010110010010111","111001111100111","111001111001111","101101111001001",
                "111100111001111","111100111101111","111001010010010","111101111101111","111101111001111",
                "000000111000000","101101010101101","111001010100111","101111111111101"};
        for (int i = 0; i < text.length(); i++) {
            int glyph = symbols.indexOf(text.charAt(i));
            if (glyph < 0) continue;
            for (int p = 0; p < 15; p++) {
                int px = x + i * 4 + p % 3;
                int py = y + p / 3;
                if (px < 128 && py < 128 && glyphs[glyph].charAt(p) == '1')
                    pixels[px + py * 128] = ink;
            }
        }
    }
}
