/*
 * Checks the placement rules behind the companion's world jobs on small generated worlds. It
 * covers the per-chunk oil roll and its height window, the refusal of poor ruin sites and poor
 * lake basins, how many lakes each landmass is planned to get, and the island ore height. The
 * config folder points at a temporary directory for the whole class. Each oil run writes a TOML
 * file there and starts a fresh Host, stopping the one before. The other tests need no host: they
 * build a ServerLevel from a Shape, carve or place a few blocks, and call the job code on chosen
 * chunks.
 */
package ua.torberia.companion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.neoforged.fml.ModContainer;
import standin.Host;

// The rules the jobs rest on: oil roll, ruin sites, lake basins, lake planning, ore height.
class CompanionRulesTest {
    @TempDir static Path dir;
    static Path savedDir;
    Host host;
    ServerLevel level;

    /**
     * Swaps in the temporary folder before any test runs and keeps the old value, so the TOML
     * files that rollAroundSpawn writes are the ones read; the matching restore puts the static
     * back after the last test.
     */
    @BeforeAll static void useTempConfig() { savedDir = ModContainer.configDir; ModContainer.configDir = dir; }

    @AfterAll static void restoreConfig() { ModContainer.configDir = savedDir; }

    /**
     * Only the oil test sets host; the world-shape tests leave it null, so the check is needed.
     */
    @AfterEach void stop() { if (host != null) host.stop(); }

    // Land of {bottom, top} (exclusive, inclusive) at each block column, or void where null.
    interface Shape { int[] at(int x, int z); }

    /**
     * The column function gives 1 for a block with bottom < y <= top and -1 otherwise, so {40, 70}
     * makes blocks 41 to 70 solid with the surface at 70, and a null shape leaves the whole column
     * empty; the fixed seed builds the same world on every run.
     */
    static ServerLevel world(Shape shape) {
        return new MinecraftServer(new MinecraftServer.World(7L, c -> {
            int[] s = shape.at(c.blockX(), c.blockZ());
            return s != null && c.blockY() > s[0] && c.blockY() <= s[1] ? 1 : -1;
        }, null)).overworld();
    }

    // A fresh island world with this oil config; rolls the 5x5 chunks around spawn and counts the wins.
    int rollAroundSpawn(String toml) throws IOException {
        // Stops the previous world first, so several runs in one test each get their own host; the
        // file is written before start, so the new world is built under this config.
        stop();
        Files.writeString(dir.resolve("torberia-companion-common.toml"), toml);
        host = new Host(20261215L);
        level = host.start().overworld();
        int wins = 0;
        // With false, the roll and the config decide; each true return counts as one win.
        for (LevelChunk chunk : spawnArea()) if (Oil.populate(level, chunk, false)) wins++;
        return wins;
    }

    List<LevelChunk> spawnArea() {
        ChunkPos home = new ChunkPos(level.getSharedSpawnPos());
        List<LevelChunk> out = new ArrayList<>();
        // Five by five chunks centred on the spawn chunk, 25 in all, which is the win count
        // expected when every roll succeeds.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) out.add(level.getChunk(home.x + dx, home.z + dz));
        return out;
    }

    @Test void oilRollsOncePerChunkWithinItsHeightsNeverIntoVoid() throws IOException {
        // A chance of 1 wins all 25 chunks, and each then holds exactly one deposit whose y lies
        // in the inclusive 60..70 window.
        assertEquals(25, rollAroundSpawn("[oil]\nchancePerChunk = 1\nminimumY = 60\nmaximumY = 70\n"));
        for (LevelChunk chunk : spawnArea()) {
            List<BlockPos> found = Oil.deposits(chunk);
            assertEquals(1, found.size());
            assertTrue(found.getFirst().getY() >= 60 && found.getFirst().getY() <= 70, found.toString());
        }
        // Chunk (1000, 1000) lies far off the island and has no land, so the roll fails; Progress
        // still records mark 1 for it, and even with the third argument true nothing is placed
        // into void.
        LevelChunk empty = level.getChunk(1000, 1000);
        assertFalse(Oil.populate(level, empty, false));
        assertTrue(Progress.get(level).has(empty.getPos().toLong(), 1));
        assertFalse(Oil.populate(level, empty, true));
        assertTrue(Oil.deposits(empty).isEmpty());

        // Rolls are random, so only a bound is checked: with a chance of 64, far fewer wins than
        // the 25 of chance 1 are allowed.
        assertTrue(rollAroundSpawn("[oil]\nchancePerChunk = 64\n") < 5);

        // Disabled oil wins nothing and leaves the chunk without mark 1, yet a call with true
        // still places exactly one deposit there.
        assertEquals(0, rollAroundSpawn("[oil]\nenabled = false\nchancePerChunk = 64\n"));
        LevelChunk chunk = spawnArea().getFirst();
        assertFalse(Progress.get(level).has(chunk.getPos().toLong(), 1));
        assertTrue(Oil.populate(level, chunk, true));
        assertEquals(1, Oil.deposits(chunk).size());
    }

    @Test void ruinRefusesUnsupportedBlockedOrBadHeightSitesAndMarksTheChunk() {
        // Chunk column 3 (block x 48 to 63) is low land with its surface at 30; every other chunk
        // is land 41 to 70.
        ServerLevel level = world((x, z) -> x >> 4 == 3 ? new int[] {10, 30} : new int[] {40, 70});
        LevelChunk good = level.getChunk(0, 0), unsupported = level.getChunk(1, 0), blocked = level.getChunk(2, 0), low = level.getChunk(3, 0);
        // Short grass at y 72, above the surface at 70, must not stop the garden ruin in the good
        // chunk.
        level.setBlock(good.getPos().getBlockAt(9, 72, 9), Blocks.SHORT_GRASS.defaultBlockState(), 3);
        // Digs out the top three blocks at (10, 10), so part of the site has no ground under it.
        for (int y = 68; y <= 70; y++) level.setBlock(unsupported.getPos().getBlockAt(10, y, 10), Blocks.AIR.defaultBlockState(), 3);
        // Stone at y 73, above the base at 71, blocks the site.
        level.setBlock(blocked.getPos().getBlockAt(7, 73, 7), Blocks.STONE.defaultBlockState(), 3);
        assertTrue(Ruins.generate(level, good, "garden"));
        for (LevelChunk chunk : List.of(unsupported, blocked, low)) {
            // The base is read from the heightmap before generate, so it is the untouched surface
            // plus one. An empty base and no block entity at base+(1,1,1) show that nothing was
            // built, while mark 2 shows the chunk was still recorded.
            BlockPos base = chunk.getPos().getBlockAt(8, chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 8, 8) + 1, 8);
            assertFalse(Ruins.generate(level, chunk, "blaze"), chunk.getPos().toString());
            assertTrue(Progress.get(level).has(chunk.getPos().toLong(), 2));
            assertTrue(level.getBlockState(base).isAir() && level.getBlockEntity(base.offset(1, 1, 1)) == null);
        }
    }

    // Chunk 0 flat (placed); 2 under y 16; 4 three blocks thin; 6 a steep slope; 8 flat with chests on the surface.
    @Test void lakeRefusesLowThinUnevenOrBlockedBasins() {
        // Chunk 2 tops out at 12, chunk 4 is land 68 to 70 only, and chunk 6 rises 2 blocks per
        // block across x, from 50 to 80.
        ServerLevel level = world((x, z) -> switch (x >> 4) {
            case 2 -> new int[] {5, 12};
            case 4 -> new int[] {67, 70};
            case 6 -> new int[] {40, 50 + 2 * (x & 15)};
            default -> new int[] {40, 70};
        });
        // Thirty-six chests on a two-block grid sit on the flat surface of chunk 8 at y 71.
        for (int x = 2; x < 14; x += 2) for (int z = 2; z < 14; z += 2) {
            level.setBlock(new ChunkPos(8, 0).getBlockAt(x, 71, z), Blocks.CHEST.defaultBlockState(), 3);
        }
        IslandLakeFeature lake = new IslandLakeFeature();
        for (int cx : new int[] {0, 2, 4, 6, 8}) {
            LevelChunk chunk = level.getChunk(cx, 0);
            // Each chunk gets its own seeded random, so results repeat, and the feature is placed
            // at the chunk's world origin.
            boolean placed = lake.place(NoneFeatureConfiguration.INSTANCE, level, level.getChunkSource().getGenerator(),
                RandomSource.create(cx), chunk.getPos().getWorldPosition());
            assertEquals(cx == 0, placed, "chunk " + cx);
            // Water in the chunk must match the return value, so a refused basin leaves no water
            // behind.
            assertEquals(cx == 0, CompanionJobsTest.count(chunk, Blocks.WATER) > 0, "chunk " + cx);
        }
    }

    @Test void lakeSitesPlanOneLakeUnderFiveChunksUpToThreeFromFortyNoneInVoid() {
        // Landmasses of 4, 5, 39 and 40 chunks, and 4 chunks whose surface is under 22.
        int[][] masses = {{0, 3, 0, 0}, {10, 14, 0, 0}, {20, 32, 0, 2}, {40, 47, 0, 4}, {60, 61, 0, 1}};
        ServerLevel level = world((x, z) -> {
            for (int[] m : masses) {
                // Land spans 11 to 70, or 11 to 18 on the mass starting at x 60, the one under 22.
                if (x >> 4 >= m[0] && x >> 4 <= m[1] && z >> 4 >= m[2] && z >> 4 <= m[3]) return new int[] {10, m[0] == 60 ? 18 : 70};
            }
            return null;
        });
        List<List<Integer>> planned = new ArrayList<>();
        for (int[] m : masses) planned.add(sizes(level, m));
        // Each listed value is one chunk's nonzero sizeAt result: the 4-chunk mass yields {1}, the
        // 5- and 39-chunk masses {1, 2}, the 40-chunk mass {1, 2, 3}, and the low mass nothing.
        assertEquals(List.of(List.of(1), List.of(1, 2), List.of(1, 2), List.of(1, 2, 3), List.of()), planned);
        // A chunk in void plans no lake.
        assertEquals(0, IslandLakeSites.sizeAt(level, new ChunkPos(100, 100)));
    }

    static List<Integer> sizes(ServerLevel level, int[] m) {
        List<Integer> out = new ArrayList<>();
        for (int x = m[0]; x <= m[1]; x++) for (int z = m[2]; z <= m[3]; z++) {
            int size = IslandLakeSites.sizeAt(level, new ChunkPos(x, z));
            if (size > 0) out.add(size);
        }
        // Sorting makes the result independent of scan order, so only the values found are
        // compared.
        return out.stream().sorted().toList();
    }

    @Test void oreHeightGivesNoPositionUnderEightSolidBlocks() {
        ServerLevel level = world((x, z) -> switch (x >> 4) {
            case 0 -> new int[] {50, 70};
            default -> new int[] {60, 66};
        });
        // Carves air inside the thick column to check that a small gap does not split it.
        for (int y = 58; y <= 60; y++) level.setBlock(new BlockPos(0, y, 0), Blocks.AIR.defaultBlockState(), 3);
        IslandOreHeight height = IslandOreHeight.CODEC.decode(JsonParser.parseString("{\"percent\":50}").getAsJsonObject());
        PlacementContext context = new PlacementContext(level, level.getChunkSource().getGenerator());
        // 51..70 with a 3-block gap bridged: 19 thick, trimmed to 55..67, half way is 61.
        assertEquals(List.of(new BlockPos(0, 61, 0)), height.getPositions(context, RandomSource.create(1), new BlockPos(0, 0, 0)).toList());
        // Block x 16 is in chunk 1, whose land runs 61 to 66: six solid blocks, under eight, so
        // the list is empty.
        assertEquals(List.of(), height.getPositions(context, RandomSource.create(1), new BlockPos(16, 0, 0)).toList());
    }
}
