/*
 * Provides time arithmetic for an atlas scan animation and Russian-language formatting for
 * durations, compass bearings and distances. progress maps elapsed time since scanStartedAt onto
 * 0..1. That progress drives a reveal front moving left to right across every pixel column of the
 * full row of parts. sweep gives the column of a cycling highlight line that is shown until the
 * scan ends.
 */
package ua.torberia.clans;

import java.util.Locale;

import net.minecraft.world.level.material.MapColor;

public final class AtlasScan {
    public static final long HOUR = 3_600_000L;
    public static final long SIGNAL_COOLDOWN = 3 * HOUR;

    public static double progress(AtlasData.Atlas atlas, long now) {
        // A scan duration of zero or less counts as already finished.
        if (atlas.scanDuration <= 0) return 1;
        return Math.clamp((double) (now - atlas.scanStartedAt) / atlas.scanDuration, 0, 1);
    }

    public static long remaining(AtlasData.Atlas atlas, long now) {
        return atlas.scanDuration <= 0 ? 0
                : Math.max(0, atlas.scanStartedAt + atlas.scanDuration - now);
    }

    public static int wanted(AtlasData.Atlas atlas, AtlasData.Tile tile, long now) {
        int side = atlas.level * 2 - 1;
        int frontier = (int) Math.floor(progress(atlas, now) * side * 128);
        int left = (tile.x + atlas.level - 1) * 128;
        // Returns a count of revealed pixels, whole columns of 128, and never less than
        // revealBase. For example, at level 2 (3 parts across) and half progress, the frontier is
        // 192; part x=0 starts at column 128, so 64 columns × 128 = 8192 pixels.
        return Math.max(tile.revealBase, Math.clamp(frontier - left, 0, 128) * 128);
    }

    public static int sweep(AtlasData.Atlas atlas, AtlasData.Tile tile, long now) {
        if (progress(atlas, now) >= 1) return -1;
        int side = atlas.level * 2 - 1;
        // The highlight moves one column every 50 ms and wraps around the full row width.
        int column = (int) (Math.max(0, now - atlas.scanStartedAt) / 50 % (side * 128));
        int local = column - (tile.x + atlas.level - 1) * 128;
        return local >= 0 && local < 128 ? local : -1;
    }

    public static byte fog(int x, int z) {
        // Fog draws a grid line every 16 pixels.
        return (x % 16 == 0 || z % 16 == 0 ? MapColor.COLOR_GRAY : MapColor.TERRACOTTA_BLUE)
                .getPackedId(MapColor.Brightness.LOWEST);
    }

    public static byte stripe(long now) {
        // Toggles brightness every 250 ms.
        return MapColor.COLOR_CYAN.getPackedId((now / 250 & 1) == 0
                ? MapColor.Brightness.NORMAL : MapColor.Brightness.HIGH);
    }

    public static String duration(long millis) {
        // Rounds up to whole seconds: 1001 ms becomes "00:00:02".
        long seconds = Math.max(0, (millis + 999) / 1000);
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String bearing(int dx, int dz) {
        // North is -Z, so dz<0 gives 0° and dx>0 gives 90°; the result is rounded to the nearest
        // of 8 sectors.
        double degrees = Math.toDegrees(Math.atan2(dx, -(double) dz));
        int sector = Math.floorMod((int) Math.round(degrees / 45), 8);
        return new String[] {"север", "северо-восток", "восток", "юго-восток",
                "юг", "юго-запад", "запад", "северо-запад"}[sector];
    }

    public static String distance(double blocks) {
        if (blocks < 500) return "меньше 500 блоков";
        // Rounds down to a 500-block band: 1234 becomes 1000–1500.
        int lower = (int) Math.floor(blocks / 500) * 500;
        return "примерно " + lower + "–" + (lower + 500) + " блоков";
    }

    private AtlasScan() {}
}
