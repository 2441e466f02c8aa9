/*
 * Checks two things in isolation: that an older atlas save layout is migrated on load, and the
 * scan arithmetic in AtlasScan. The first scenario writes a raw NBT tree under the
 * torberia_atlases key while the host is stopped, then restarts it and inspects what AtlasData
 * made of it. The second builds an atlas and tiles in memory and works through reveal counts,
 * sweep columns, progress, bearings, distance buckets and time formatting with fixed numbers.
 */
package ua.torberia.clans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.Test;

class AtlasRulesTest extends HostTest {
    /**
     * Builds a tile in the older shape, with an x offset but no z. It is already marked ready,
     * with image version 1 and 50 pixels revealed, all of which the loader is expected to
     * override.
     */
    private static CompoundTag tile(int x, int map) {
        CompoundTag tile = new CompoundTag();
        tile.putInt("x", x);
        tile.putInt("map", map);
        tile.putBoolean("ready", true);
        tile.putInt("imageVersion", 1);
        tile.putInt("revealed", 50);
        return tile;
    }

    @Test
    void olderAtlasSavesLoad() {
        UUID atlasId = UUID.randomUUID(), clan = UUID.randomUUID(), target = UUID.randomUUID();
        CompoundTag atlas = new CompoundTag();
        atlas.putUUID("id", atlasId);
        atlas.putInt("x", 512);
        atlas.putInt("z", -256);
        atlas.putInt("level", 1);
        ListTag tiles = new ListTag();
        // Offsets 0, 3 and 1 are saved, but only the 0 tile loads, matching the single centre tile
        // of a level-1 atlas.
        tiles.addAll(List.of(tile(0, 0), tile(3, 1), tile(1, -1)));
        atlas.put("tiles", tiles);
        CompoundTag signal = new CompoundTag();
        signal.putUUID("clan", clan);
        signal.putUUID("atlas", atlasId);
        signal.putUUID("target", target);
        signal.putLong("lastAt", 1234L);
        signal.putString("message", "Пеленг [AB]: север, меньше 500 блоков");
        CompoundTag root = new CompoundTag();
        root.put("atlases", new ListTag());
        // Type 10 is the NBT compound id. Because the stored list is still empty, getList returns
        // that same list, so add writes into root.
        root.getList("atlases", 10).add(atlas);
        root.put("signals", new ListTag());
        root.getList("signals", 10).add(signal);
        // The world handle is captured before stop, and the raw data is written while stopped, so
        // the next start reads it from disk.
        var world = server.world();
        host.stop();
        world.saved.put("minecraft:overworld/torberia_atlases", root);
        server = host.start();

        AtlasData data = AtlasData.get(server);
        AtlasData.Atlas loaded = data.atlases.get(atlasId);
        assertEquals(List.of("0:0"), List.copyOf(loaded.tiles.keySet()));
        AtlasData.Tile tile = loaded.tiles.get("0:0");
        // Reveal progress is reset to 0 and revealBase is set to the full 16384 pixels, so the
        // scan counts as complete (progress 1.0 below) while ready=false forces the image to be
        // rebuilt.
        assertEquals(List.of(0, 16384), List.of(tile.revealed, tile.revealBase));
        assertFalse(tile.ready);
        assertEquals(1.0, AtlasScan.progress(loaded, System.currentTimeMillis()));
        AtlasData.Signal saved = data.signals.get(clan);
        // The old message prefix is rewritten to the current one, and the rest of the text is
        // kept.
        assertEquals("Сигнал [AB]: север, меньше 500 блоков", saved.message);
        // The history key is a name-based UUID over "target:atlas:lastAt", so loading the same
        // save again yields the same key.
        UUID entry = UUID.nameUUIDFromBytes((target + ":" + atlasId + ":1234").getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of(entry), List.copyOf(saved.history.keySet()));
        // The old record had no target clan name or tag, so both are empty. Coordinates come from
        // the atlas and the time from lastAt.
        assertEquals(new AtlasData.Result(entry, target, "", "", atlasId, 512, -256, 1234L, saved.message), saved.history.get(entry));
    }

    @Test
    void scanArithmetic() {
        AtlasData.Atlas atlas = new AtlasData.Atlas(UUID.randomUUID(), 0, 0);
        atlas.level = 2;
        // A 1000 ms scan checked at 500 ms is exactly half done.
        atlas.scanDuration = 1000;
        AtlasData.Tile left = new AtlasData.Tile(-1, 0, 0), centre = new AtlasData.Tile(0, 0, 1), right = new AtlasData.Tile(1, 0, 2);
        // Level 2 spans 3×128 = 384 columns from west to east. Half is 192 columns: the left tile
        // gets all 128 (16384 pixels), the centre 64 (8192) and the right none.
        assertEquals(List.of(16384, 8192, 0), List.of(AtlasScan.wanted(atlas, left, 500), AtlasScan.wanted(atlas, centre, 500),
                AtlasScan.wanted(atlas, right, 500)));
        right.revealBase = 5000;
        // revealBase acts as a floor, so the right tile reports 5000 even though time alone gives
        // 0.
        assertEquals(5000, AtlasScan.wanted(atlas, right, 500));
        atlas.scanDuration = 100_000;
        // At step 130, with 50 ms per step, the sweep is on centre column 2 and the side tiles
        // report -1, meaning no sweep there. Steps 383 and 386 land on the right tile's column 127
        // and the left tile's column 2, so the sweep visits one tile at a time.
        assertEquals(List.of(-1, 2, -1), List.of(AtlasScan.sweep(atlas, left, 50 * 130), AtlasScan.sweep(atlas, centre, 50 * 130),
                AtlasScan.sweep(atlas, right, 50 * 130)));
        assertEquals(List.of(2, 127), List.of(AtlasScan.sweep(atlas, left, 50 * 386), AtlasScan.sweep(atlas, right, 50 * 383)));
        // Once the full duration has passed, no tile shows a sweep line.
        assertEquals(-1, AtlasScan.sweep(atlas, centre, 100_000));
        // A zero duration counts as complete and leaves nothing remaining, without dividing by
        // zero.
        atlas.scanDuration = 0;
        assertEquals(1.0, AtlasScan.progress(atlas, 0));
        assertEquals(0, AtlasScan.remaining(atlas, 0));

        // Negative z is north. Eight 45° sectors are used, so (4,-10), about 22° off north, still
        // reads as north.
        assertEquals(List.of("север", "северо-восток", "восток", "юго-восток", "юг", "юго-запад", "запад", "северо-запад"),
                List.of(AtlasScan.bearing(0, -10), AtlasScan.bearing(1, -2), AtlasScan.bearing(10, 0), AtlasScan.bearing(5, 5),
                        AtlasScan.bearing(0, 10), AtlasScan.bearing(-7, 7), AtlasScan.bearing(-10, 1), AtlasScan.bearing(-3, -3)));
        assertEquals("север", AtlasScan.bearing(4, -10));
        // Buckets are 500 blocks wide, with the lower bound inclusive: 499.9 is under 500, 500
        // starts the second bucket, and 1234 falls in the third.
        assertEquals(List.of("меньше 500 блоков", "примерно 500–1000 блоков", "примерно 1000–1500 блоков"),
                List.of(AtlasScan.distance(499.9), AtlasScan.distance(500), AtlasScan.distance(1234)));
        // Milliseconds become HH:MM:SS with hours not wrapping at 24: 90,061,000 ms = 25 h 1 min 1
        // s. Negative values clamp to zero.
        assertEquals(List.of("00:00:00", "00:00:01", "01:00:00", "25:01:01", "00:00:00"),
                List.of(AtlasScan.duration(0), AtlasScan.duration(1), AtlasScan.duration(AtlasScan.HOUR),
                        AtlasScan.duration(90_061_000), AtlasScan.duration(-5000)));
    }
}
