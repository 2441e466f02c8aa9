/*
 * Places oil deposit blocks in chunks of a server level and removes them again, and does nothing
 * when the deposit block is not registered. populate() gives each chunk one seeded roll, recorded
 * in Progress under flag 1. On a win it replaces one host block that spots() finds in a random
 * column. deposits() lists the existing deposit blocks, and cleanupBelow() replaces those below y
 * 16. host() decides which blocks a deposit may replace and which neighbours turn a removed
 * deposit into stone.
 */
package ua.torberia.companion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Oil deposits for TFMG, placed inside the islands' own stone.
 */
public final class Oil {
    /**
     * Registry id of the deposit block; each method looks it up through block() on every call.
     */
    private static final ResourceLocation DEPOSIT = ResourceLocation.fromNamespaceAndPath("tfmg", "oil_deposit");

    /**
     * Rolls the chunk once and, on success, turns one host block of a random column into an oil
     * deposit. Flag 1 records that the roll is settled, so later calls never add a second deposit.
     * A forced call skips the flag, the enabled setting and the roll, and adds one more deposit.
     */
    public static boolean populate(ServerLevel level, LevelChunk chunk, boolean force) {
        Block oil = block();
        // Without TFMG nothing is placed and nothing is marked, so the roll waits for the mod.
        if (oil == null) {
            return false;
        }
        // Progress is fetched for this level and keyed here by the chunk position packed into a
        // long.
        Progress progress = Progress.get(level);
        long key = chunk.getPos().toLong();
        if (!force) {
            if (progress.has(key, 1) || !Settings.OIL.get()) {
                return false;
            }
            // The flag is set before the roll, so a lost roll is final too and the chunk is never
            // rolled again.
            progress.mark(key, 1);
        }
        // The same world seed and chunk always give the same roll and the same columns.
        RandomSource random = RandomSource.create(level.getSeed() ^ key * 0x9e3779b97f4a7c15L ^ 0x4f494c4445504fL);
        // The roll is drawn even when forced, so a forced call tries the same columns.
        boolean won = random.nextInt(Settings.OIL_CHANCE.get()) == 0;
        // With OIL_CHANCE 8, nextInt(8) returns 0 to 7 and only 0 wins, a one-in-eight chance. A
        // forced call goes on even after a loss.
        if (!force && !won) {
            return false;
        }
        // The config allows a minimum above the maximum, so the bounds are ordered here.
        int low = Math.min(Settings.MIN_Y.get(), Settings.MAX_Y.get());
        int high = Math.max(Settings.MIN_Y.get(), Settings.MAX_Y.get());
        // Each attempt draws a new column. After OIL_ATTEMPTS empty columns the method returns
        // false, with the flag already set.
        for (int attempt = 0; attempt < Settings.OIL_ATTEMPTS.get(); attempt++) {
            int x = random.nextInt(16);
            int z = random.nextInt(16);
            List<BlockPos> spots = spots(chunk, x, z, low, high);
            // An empty column is void or has no stone in range; it creates nothing.
            if (spots.isEmpty()) {
                continue;
            }
            // Picks uniformly among all host positions in range in that column.
            BlockPos pos = spots.get(random.nextInt(spots.size()));
            // UPDATE_CLIENTS sends the change to players without triggering neighbour updates.
            level.setBlock(pos, oil.defaultBlockState(), Block.UPDATE_CLIENTS);
            return true;
        }
        return false;
    }

    /**
     * Host blocks between low and high in the island's own solid column, walked down from the
     * top solid block until the first air gap. The top block itself is left out, so a deposit
     * is always covered.
     */
    private static List<BlockPos> spots(LevelChunk chunk, int x, int z, int low, int high) {
        ArrayList<BlockPos> out = new ArrayList<>();
        // OCEAN_FLOOR does not count water, so on a submerged column the walk starts at the solid
        // floor, not at the water.
        int top = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
        int bottom = chunk.getLevel().getMinBuildHeight();
        for (int y = top - 1; y >= bottom; y--) {
            BlockPos pos = chunk.getPos().getBlockAt(x, y, z);
            BlockState state = chunk.getBlockState(pos);
            // The first air block ends the walk, so solid blocks below a cave or below the
            // island's underside are never reached.
            if (state.isAir()) {
                break;
            }
            // Blocks outside low to high, or non-host blocks such as ores, are passed over without
            // stopping the walk.
            if (y >= low && y <= high && host(state)) {
                out.add(pos);
            }
        }
        return out;
    }

    /**
     * Every oil deposit block of the chunk, at any height up to the surface, column by column.
     */
    public static List<BlockPos> deposits(LevelChunk chunk) {
        ArrayList<BlockPos> out = new ArrayList<>();
        Block oil = block();
        if (oil == null) {
            return out;
        }
        int bottom = chunk.getLevel().getMinBuildHeight();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // WORLD_SURFACE gives the y just above the highest non-air block, and the loop
                // includes that y too.
                int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                // Scanning bottom to top in each column orders the list by x, then z, then y.
                for (int y = bottom; y <= top; y++) {
                    BlockPos pos = chunk.getPos().getBlockAt(x, y, z);
                    if (chunk.getBlockState(pos).is(oil)) {
                        out.add(pos);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Removes every TFMG oil block below y 16 in the chunk, under the islands where no deposit
     * belongs. A block touching a host block becomes stone; a loose one becomes air.
     */
    public static int cleanupBelow(ServerLevel level, LevelChunk chunk) {
        Block oil = block();
        int removed = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // y runs from the build floor up to 15; with a floor of -64 that is 80 layers per
                // column.
                for (int y = level.getMinBuildHeight(); y < 16; y++) {
                    BlockPos pos = chunk.getPos().getBlockAt(x, y, z);
                    // With no deposit block registered, every position is skipped and 0 is
                    // returned.
                    if (oil == null || !chunk.getBlockState(pos).is(oil)) {
                        continue;
                    }
                    // Only neighbours inside this chunk are read, so no other chunk gets loaded.
                    boolean embedded = false;
                    for (Direction direction : Direction.values()) {
                        BlockPos side = pos.relative(direction);
                        // side >> 4 gives the chunk coordinate of a block coordinate, negatives
                        // included. The up and down neighbours always pass this test.
                        if (side.getX() >> 4 == chunk.getPos().x && side.getZ() >> 4 == chunk.getPos().z
                            && host(chunk.getBlockState(side))) {
                            embedded = true;
                            break;
                        }
                    }
                    // Uses only UPDATE_CLIENTS, as populate does, so no neighbour updates run.
                    level.setBlock(pos, (embedded ? Blocks.STONE : Blocks.AIR).defaultBlockState(), Block.UPDATE_CLIENTS);
                    removed++;
                }
            }
        }
        return removed;
    }

    /**
     * Natural island stone and dirt, the only blocks a deposit may replace.
     */
    public static boolean host(BlockState state) {
        // Apart from the blocks tagged as overworld base stone, plain dirt is the only host.
        return state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(Blocks.DIRT);
    }

    /**
     * The registry answers its default, air, for a missing id, so only a real TFMG block counts.
     */
    private static Block block() {
        return BuiltInRegistries.BLOCK.containsKey(DEPOSIT) ? BuiltInRegistries.BLOCK.get(DEPOSIT) : null;
    }

    private Oil() {}
}
