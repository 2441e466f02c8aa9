/*
 * Tests the companion mod end to end on a Host server: registration at start-up, refused travel to
 * closed dimensions, handling of newly loaded chunks (oil deposits, resources, ruins), the
 * torberia admin commands, generated lakes, the island ore-height placement, and settings read
 * from a TOML file. Each test first calls start. It writes or deletes the config file in a
 * temporary directory that stands in for the mod's config directory for the whole class, then
 * starts the server. A test that stops and starts again reuses the same Host, so chunks and saved
 * progress from the first run are still there in the second. Commands run as the operator that
 * admin() joins, and tests check both the return value and the last chat reply.
 */
package ua.torberia.companion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.drmangotea.tfmg.TfmgBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.neoforged.fml.ModContainer;
import standin.Host;

// Each job driven through the stand-in host as an admin or player would.
class CompanionJobsTest {
    /**
     * Name of the config file start writes into dir, which the mod sees as its config directory.
     */
    static final String FILE = "torberia-companion-common.toml";
    /**
     * The oil deposit block the tests place and count.
     */
    static final Block OIL = TfmgBlocks.OIL_DEPOSIT;
    /**
     * Static, so one directory serves every test in the class; a file left by one test stays until
     * the next start rewrites or deletes it.
     */
    @TempDir static Path dir;
    static Path savedDir;
    Host host;
    ServerLevel level;
    ChunkPos home;

    /**
     * ModContainer.configDir is global state, so the old value is saved here and put back after
     * all tests have run.
     */
    @BeforeAll static void useTempConfig() { savedDir = ModContainer.configDir; ModContainer.configDir = dir; }

    @AfterAll static void restoreConfig() { ModContainer.configDir = savedDir; }

    /**
     * Stops only while a server is running, since some tests stop it themselves.
     */
    @AfterEach void stop() { if (host != null && host.server() != null) host.stop(); }

    // Starts (again) with this config file; null deletes it, so the defaults are written and used.
    void start(String toml) throws IOException {
        Path file = dir.resolve(FILE);
        if (toml == null) Files.deleteIfExists(file); else Files.writeString(file, toml);
        // Created once per test instance, so a second start in the same test reloads the same
        // world and its saved data.
        if (host == null) host = new Host(20261215L);
        level = host.start().overworld();
        // The chunk holding the shared spawn; area() and the block offsets in the tests are
        // measured from it.
        home = new ChunkPos(level.getSharedSpawnPos());
    }

    // An operator at spawn; the 5x5 chunks around are loaded and the companion's queue is drained.
    void admin() { host.join("Ada"); host.op("Ada"); host.tick(5); }

    /**
     * Returns the command's result, which tests read as a success flag or a count.
     */
    int run(String command) { return host.command("Ada", command); }

    String reply() { return host.player("Ada").messages.getLast().getString(); }

    /**
     * Every console line so far, joined with newlines, so tests can search across lines.
     */
    String console() { return String.join("\n", host.server().consoleOutput.stream().map(Component::getString).toList()); }

    List<LevelChunk> area(int r) {
        List<LevelChunk> out = new ArrayList<>();
        // Gives (2r+1)² chunks centred on home; r=2 gives 25. getChunkNow gives null for a chunk
        // that is not loaded, so callers rely on a player having loaded the area.
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) out.add(level.getChunkSource().getChunkNow(home.x + dx, home.z + dz));
        return out;
    }

    /**
     * Total deposits in the 5x5 chunks around home.
     */
    int deposits() { return area(2).stream().mapToInt(c -> Oil.deposits(c).size()).sum(); }

    static int count(LevelChunk chunk, Block block) {
        int n = 0;
        // Scans only Y 0 to 255; blocks outside that range are not counted.
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = 0; y < 256; y++) {
            if (chunk.getBlockState(chunk.getPos().getBlockAt(x, y, z)).is(block)) n++;
        }
        return n;
    }

    static ResourceLocation id(String id) { return ResourceLocation.parse(id); }

    @Test void startRegistersFeatureModifierConfigFileAndCommand() throws IOException {
        start(null);
        assertInstanceOf(IslandLakeFeature.class, BuiltInRegistries.FEATURE.get(id("torberia_companion:island_lake")));
        assertSame(IslandOreHeight.CODEC, BuiltInRegistries.PLACEMENT_MODIFIER_TYPE.get(id("torberia_companion:island_ore_height")).codec());
        String toml = Files.readString(dir.resolve(FILE));
        // The defaults written into a fresh file.
        assertTrue(toml.contains("blockNether = true") && toml.contains("chancePerChunk = 96") && toml.contains("chunksPerTick = 8"), toml);
        // The status command run from the console succeeds with result 1.
        assertEquals(1, host.command("torberia status"));
    }

    @Test void closedDimensionsDenyTravelAndSendPlayersBack() throws IOException {
        start(null);
        ServerPlayer ann = host.join("Ann");
        // The denial counters keep their values between tests, so this test reads them first and
        // expects each to grow by exactly one.
        long nether = Companion.NETHER_DENIED.get(), end = Companion.END_DENIED.get();
        assertFalse(host.travel("Ann", Level.NETHER));
        assertFalse(host.travel("Ann", Level.END));
        assertEquals(List.of(nether + 1, end + 1), List.of(Companion.NETHER_DENIED.get(), Companion.END_DENIED.get()));
        assertSame(level, ann.level());
        assertTrue(ann.actionBar.getLast().getString().contains("измерение закрыто"));
        // Put into the Nether some other way: the player tick sends her to the overworld spawn.
        ann.teleportTo(host.server().getLevel(Level.NETHER), 5, 70, 5, 0, 0);
        host.tick(1);
        BlockPos spawn = level.getSharedSpawnPos();
        assertSame(level, ann.level());
        // She lands centred on the spawn block, at x+0.5 and z+0.5, with Y unchanged.
        assertEquals(List.of(spawn.getX() + 0.5, (double) spawn.getY(), spawn.getZ() + 0.5), List.of(ann.position().x, ann.position().y, ann.position().z));
        assertTrue(ann.messages.getLast().getString().contains("Вы возвращены на спавн"));
    }

    @Test void newChunksAreHandledChunksPerTickWithOilMarkAndRuins() throws IOException {
        // Oil and ruins are set to happen in every chunk, and 5 chunks are handled per tick.
        start("[oil]\nchancePerChunk = 1\n[ruins]\nchancePerChunk = 1\n[performance]\nchunksPerTick = 5\n");
        host.tick(40); // drops what an earlier test's server left queued
        host.join("Ann");
        host.tick(1);
        Progress progress = Progress.get(level);
        // 25 chunks at 5 per tick: the first tick handles 5 of them, and only those have deposits;
        // the four further ticks finish the other 20.
        List<LevelChunk> handled = area(2).stream().filter(c -> progress.has(c.getPos().toLong(), 4)).toList();
        assertEquals(5, handled.size());
        for (LevelChunk chunk : area(2)) assertEquals(handled.contains(chunk), !Oil.deposits(chunk).isEmpty());
        host.tick(4);
        for (LevelChunk chunk : area(2)) {
            long key = chunk.getPos().toLong();
            assertTrue(progress.has(key, 1) && progress.has(key, 2) && progress.has(key, 4) && !Oil.deposits(chunk).isEmpty());
        }
        assertTrue(area(2).stream().anyMatch(c -> count(c, Blocks.CHEST) > 0), "no natural ruin");
    }

    @Test void statusShowsSettingsDeniedTravelAndRecipes() throws IOException {
        start(null);
        host.join("Ann");
        long nether = Companion.NETHER_DENIED.get(), end = Companion.END_DENIED.get();
        host.travel("Ann", Level.NETHER);
        // A player who is not an operator gets 0, and the console gets 1.
        assertEquals(0, host.command("Ann", "torberia status"));
        assertEquals(1, host.command("torberia status"));
        String out = console();
        assertTrue(out.contains("Ад: закрыт | Энд: закрыт | нефть: 1 попытка / 4 чанка"), out);
        // Only the nether counter has grown, by Ann's one refused attempt.
        assertTrue(out.contains("nether=" + (nether + 1) + ", end=" + end), out);
        assertTrue(out.contains("Подключено рецептов TorbeRia: 0"), out);
    }

    @Test void locateFindsTheNearestDepositInLoadedChunks() throws IOException {
        // With oil disabled, new chunks get no deposits of their own, so locate finds only the
        // blocks this test places.
        start("[oil]\nenabled = false\n");
        admin();
        assertEquals(0, run("torberia oil locate"));
        assertTrue(reply().contains("залежей не найдено"));
        // far lies 36 blocks east of home's corner, two chunks over, and near is at spawn. Radius
        // 1 misses far, the default radius finds it, and once near is placed radius 2 reports
        // near.
        BlockPos far = home.getBlockAt(32 + 4, 60, 4), near = level.getSharedSpawnPos().atY(60);
        level.setBlock(far, OIL.defaultBlockState(), 3);
        assertEquals(0, run("torberia oil locate 1"));
        assertEquals(1, run("torberia oil locate"));
        assertTrue(reply().contains(" " + far.getX() + " 60 " + far.getZ() + "."), reply());
        level.setBlock(near, OIL.defaultBlockState(), 3);
        assertEquals(1, run("torberia oil locate 2"));
        assertTrue(reply().contains(" " + near.getX() + " 60 " + near.getZ() + "."), reply());
        assertEquals(0, run("torberia oil locate 17"));
    }

    @Test void populateFillsOldChunksOnceAndAddForcesOne() throws IOException {
        // The first run, with oil disabled, creates chunks without deposits; after the restart
        // with defaults those chunks count as old, so populate has something to fill.
        start("[oil]\nenabled = false\n");
        admin();
        host.stop();
        start(null);
        admin();
        assertEquals(0, deposits());
        int added = run("torberia oil populate 2");
        assertTrue(added > 0);
        assertEquals(added, deposits());
        assertTrue(reply().contains("добавлено нефтяных залежей " + added + ", обработано загруженных чанков 25"), reply());
        // A second populate adds nothing: each chunk is filled only once, while add still forces
        // one more deposit.
        assertEquals(0, run("torberia oil populate 2"));
        assertEquals(added, deposits());
        assertEquals(1, run("torberia oil add"));
        assertEquals(added + 1, deposits());
    }

    @Test void cleanupRemovesTfmgOilBelow16() throws IOException {
        start(null);
        admin();
        // embedded has stone placed under it, loose stands free, high is at Y=16 and so not below
        // 16, and next is in the neighbouring chunk east.
        BlockPos embedded = home.getBlockAt(3, 5, 3), loose = home.getBlockAt(6, 8, 6), high = home.getBlockAt(6, 16, 6);
        BlockPos next = home.getBlockAt(16 + 3, 2, 3);
        level.setBlock(embedded.below(), Blocks.STONE.defaultBlockState(), 3);
        for (BlockPos pos : List.of(embedded, loose, high, next)) level.setBlock(pos, OIL.defaultBlockState(), 3);
        // Radius 0 covers only home's chunk. embedded turns to stone and loose to air, which makes
        // 2; radius 1 then reaches next.
        assertEquals(2, run("torberia oil cleanup 0"));
        assertTrue(reply().contains("ниже Y=16: 2."), reply());
        assertTrue(host.block(embedded).is(Blocks.STONE) && host.block(loose).isAir() && host.block(high).is(OIL) && host.block(next).is(OIL));
        assertEquals(1, run("torberia oil cleanup 1"));
        assertTrue(host.block(next).isAir());
    }

    @Test void checkScannerReportsTheChunkOrRefuses() throws IOException {
        start("[oil]\nenabled = false\n");
        admin();
        // Without a scanner the command refuses; placeScanner returns the scanner's position, and
        // oil is later put in the same column at Y=50.
        assertEquals(0, run("torberia oil checkscanner"));
        assertTrue(reply().contains("нет сканера TFMG"));
        BlockPos at = host.placeScanner("Ada");
        assertEquals(0, run("torberia oil checkscanner"));
        assertTrue(reply().endsWith("залежей нет"));
        level.setBlock(at.atY(50), OIL.defaultBlockState(), 3);
        assertEquals(1, run("torberia oil checkscanner"));
        assertTrue(reply().endsWith("залежь найдена"));
        // Replacing the scanner block with a chest makes the command refuse it as unsupported.
        level.setBlock(at, Blocks.CHEST.defaultBlockState(), 3);
        assertEquals(0, run("torberia oil checkscanner"));
        assertTrue(reply().contains("не поддерживаемый сканер"));
    }

    @Test void resourcesPopulateOnlyOldChunksWithLoadedNeighbours() throws IOException {
        // With one chunk per tick, a single tick leaves 24 of the 25 chunks unhandled, and after
        // the restart they count as old.
        start("[performance]\nchunksPerTick = 1\n");
        host.join("Ada");
        host.tick(1); // 25 new chunks, one handled before the stop: the rest stay old and unmarked
        host.stop();
        start(null);
        admin();
        Progress progress = Progress.get(level);
        List<LevelChunk> inner = area(1), ring = new ArrayList<>(area(2));
        // The outer ring is the 5x5 area minus the inner 3x3; only inner chunks have all their
        // neighbours loaded, so populate must leave the ring unmarked.
        ring.removeAll(inner);
        long old = inner.stream().filter(c -> !progress.has(c.getPos().toLong(), 4)).count();
        long ringOld = ring.stream().filter(c -> !progress.has(c.getPos().toLong(), 4)).count();
        int ore = inner.stream().mapToInt(c -> count(c, Blocks.IRON_ORE)).sum();
        assertTrue(old > 0 && ringOld > 0);
        assertEquals(old, run("torberia resources populate 2"));
        assertTrue(reply().contains("добавлены в " + old + " старых чанков"), reply());
        assertTrue(inner.stream().allMatch(c -> progress.has(c.getPos().toLong(), 4)));
        assertEquals(ringOld, ring.stream().filter(c -> !progress.has(c.getPos().toLong(), 4)).count());
        assertTrue(inner.stream().mapToInt(c -> count(c, Blocks.IRON_ORE)).sum() > ore);
        // Running populate again finds no old chunks left in the inner area.
        assertEquals(0, run("torberia resources populate 2"));
    }

    @Test void ruinCommandBuildsEachKindOrRefuses() throws IOException {
        start(null);
        admin();
        String[] kinds = {"blaze", "wither", "garden"};
        // Each kind gets its own chunk next to home, so the three ruins don't overlap.
        int[][] offsets = {{-1, -1}, {1, 0}, {0, 1}};
        for (int i = 0; i < 3; i++) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(home.x + offsets[i][0], home.z + offsets[i][1]);
            BlockPos base = chunk.getPos().getBlockAt(8, chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 8, 8) + 1, 8);
            // The player stands 5.5 blocks west of and 3.5 blocks south of the base at the chunk's
            // centre.
            host.move("Ada", base.getX() - 5.5, base.getY(), base.getZ() + 3.5);
            assertEquals(1, run("torberia ruin " + kinds[i]), kinds[i]);
            assertTrue(reply().contains("руина размещена"));
            // The chest sits at base+(1,1,1), and its loot table is named after the kind.
            var chest = (RandomizableContainerBlockEntity) level.getBlockEntity(base.offset(1, 1, 1));
            assertEquals("torberia:chests/" + kinds[i], chest.getLootTable().location().toString());
            if (kinds[i].equals("garden")) {
                assertNull(level.getBlockEntity(base.above()));
                assertTrue(host.block(base.offset(-1, 1, 0)).is(Blocks.SOUL_SAND) && host.block(base.offset(-1, 2, 0)).is(Blocks.NETHER_WART));
            } else {
                var spawner = (SpawnerBlockEntity) level.getBlockEntity(base.above());
                assertEquals(i == 0 ? EntityType.BLAZE : EntityType.WITHER_SKELETON, spawner.getSpawner().getEntity());
            }
        }
        assertEquals(0, run("torberia ruin blaze")); // on the garden's roof: no supported free site
        assertTrue(reply().contains("нет ровной свободной площадки"));
    }

    @Test void lakesFollowThePlanInGenerationAndPlaceLive() throws IOException {
        start(null);
        // Over the 11x11 chunks around home, the chunks the lake plan marks must be exactly the
        // chunks that contain water; getChunk generates any chunk not yet loaded.
        Set<ChunkPos> planned = new HashSet<>(), wet = new HashSet<>();
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) {
            ChunkPos pos = new ChunkPos(home.x + dx, home.z + dz);
            if (IslandLakeSites.sizeAt(level, pos) > 0) planned.add(pos);
            if (count(level.getChunk(pos.x, pos.z), Blocks.WATER) > 0) wet.add(pos);
        }
        assertFalse(planned.isEmpty());
        assertEquals(planned, wet);
        LevelChunk dry = level.getChunk(home.x + 1, home.z + 1);
        var lake = (IslandLakeFeature) BuiltInRegistries.FEATURE.get(id("torberia_companion:island_lake"));
        // Placing the feature live with a fixed random seed must succeed and add water to this
        // chunk as well.
        assertTrue(lake.place(NoneFeatureConfiguration.INSTANCE, level, level.getChunkSource().getGenerator(), RandomSource.create(3),
            dry.getPos().getWorldPosition()));
        assertTrue(count(dry, Blocks.WATER) > 0);
        for (ChunkPos pos : wet) assertWaterHeld(level.getChunk(pos.x, pos.z));
        assertWaterHeld(dry);
    }

    // Every water block sits on something and has water or a wall beside it, so the lake does not spill.
    static void assertWaterHeld(LevelChunk chunk) {
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = 0; y < 256; y++) {
            BlockPos pos = chunk.getPos().getBlockAt(x, y, z);
            if (!chunk.getBlockState(pos).is(Blocks.WATER)) continue;
            for (Direction side : List.of(Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST)) {
                // Neighbours are read through the level, so one in the next chunk counts too; only
                // air beside or under a water block counts as a leak.
                assertFalse(chunk.getLevel().getBlockState(pos.relative(side)).isAir(), "leak at " + pos + " " + side);
            }
        }
    }

    @Test void oreHeightSamplesTheSharedRangeOfTheIslandColumn() throws IOException {
        start(null);
        // The lead vein's first placement modifier is the island ore-height one.
        PlacementModifier height = BuiltInRegistries.PLACED_FEATURE.get(id("torberia:lead_vein")).placement().getFirst();
        BlockPos spawn = level.getSharedSpawnPos();
        // top is the ocean-floor height in the spawn column, and floor walks down while the block
        // below still blocks motion.
        int top = level.getChunk(home.x, home.z).getHeight(Heightmap.Types.OCEAN_FLOOR, spawn.getX() & 15, spawn.getZ() & 15), floor = top;
        while (level.getBlockState(spawn.atY(floor - 1)).blocksMotion()) floor--;
        // Example: floor 40 and top 70 give thickness 30, bottom 40+4=44 and range 70-3-44=23, so
        // the expected extremes are 44+round(4.6)=49 and 44+round(18.4)=62.
        int thickness = top - floor, bottom = floor + Math.min(4, thickness / 4), range = top - Math.min(3, thickness / 4) - bottom;
        assertTrue(thickness > 20, "column " + floor + ".." + top);
        PlacementContext context = new PlacementContext(level, level.getChunkSource().getGenerator());
        int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
        // Each of 300 seeds must give exactly one position, and the lowest and highest must land
        // on the 20% and 80% points of the range.
        for (int i = 0; i < 300; i++) {
            List<BlockPos> at = height.getPositions(context, RandomSource.create(i), spawn).toList();
            assertEquals(1, at.size());
            low = Math.min(low, at.getFirst().getY());
            high = Math.max(high, at.getFirst().getY());
        }
        assertEquals(List.of(bottom + Math.round(range * 0.2F), bottom + Math.round(range * 0.8F)), List.of(low, high));
    }

    @Test void settingsComeFromTheFileAndOutOfRangeValuesFallBack() throws IOException {
        // Out-of-range or badly typed values fall back to defaults: 4 attempts gives 64, the
        // string minimumY gives 32, 5000 ruins gives 96 and 0 chunks per tick gives 8. blockEnd is
        // missing from the file and stays true.
        start("[dimensions]\nblockNether = false\n[oil]\nchancePerChunk = 2\ncandidateAttempts = 4\nminimumY = \"high\"\n"
            + "[ruins]\nchancePerChunk = 5000\n[performance]\nchunksPerTick = 0\n");
        assertEquals(List.of(false, true, 2, 64, 32, 96, 8), List.of(Settings.BLOCK_NETHER.get(), Settings.BLOCK_END.get(),
            Settings.OIL_CHANCE.get(), Settings.OIL_ATTEMPTS.get(), Settings.MIN_Y.get(), Settings.RUIN_CHANCE.get(), Settings.CHUNKS_PER_TICK.get()));
        host.join("Ann");
        // With blockNether off, travel to the Nether now succeeds.
        assertTrue(host.travel("Ann", Level.NETHER));
        host.command("torberia status");
        assertTrue(console().contains("Ад: открыт | Энд: закрыт | нефть: 1 попытка / 2 чанка"), console());
    }
}
