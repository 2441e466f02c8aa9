/*
 * Builds at most one small walled ruin per chunk, either during generation or on demand, and draws
 * every choice from the world seed and chunk position. generate first checks the stored progress
 * flag, the ruins toggle and a 1-in-N roll. It then checks height, ground support and free space
 * across a 5×5×5 footprint, and only then places bricks, a loot chest, and either a mob spawner or
 * a nether wart patch. Every outcome except the first early return records flag 2 for the chunk in
 * Progress, the same flag that first check reads.
 */
package ua.torberia.companion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public final class Ruins
{
    /**
     * Returns true only when a ruin was placed. A non-null forcedType skips the progress flag, the
     * enabled setting and the chance roll, but the site still has to pass the height, support and
     * space checks. The type string is used verbatim: any value other than "garden" gets
     * blackstone bricks and a spawner, any value other than "blaze" spawns wither skeletons, and
     * the string also names the loot table.
     */
    public static boolean generate(ServerLevel level, LevelChunk chunk, String forcedType)
    {
        var progress = Progress.get(level);
        long key = chunk.getPos().toLong();
        if (forcedType == null && (progress.has(key, 2) || !Settings.RUINS.get()))
        {
            return false;
        }

        // Seeding from the world seed mixed with the chunk key makes the roll, the type and the
        // loot seed repeat for the same chunk in the same world.
        var random = RandomSource.create(level.getSeed() ^ key * 0xc2b2ae3d27d4eb4fL ^ 0x5255494e534b59L);
        // nextInt(n) != 0 leaves a 1-in-n chance to continue: with the default 96, about one chunk
        // in 96 goes on; with 1, every chunk does.
        if (forcedType == null && random.nextInt(Settings.RUIN_CHANCE.get()) != 0)
        {
            progress.mark(key, 2);
            return false;
        }

        // Centering at local 8,8 puts the ±2 footprint at local 6–10, so every chunk.getBlockState
        // read stays inside this chunk.
        int x = chunk.getPos().getMinBlockX() + 8;
        int z = chunk.getPos().getMinBlockZ() + 8;
        int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 8, 8) + 1;
        if (y < 40 || y > 240)
        {
            progress.mark(key, 2);
            return false;
        }
        BlockPos base = new BlockPos(x, y, z);

        for (int dx = -2; dx <= 2; dx++)
        {
            for (int dz = -2; dz <= 2; dz++)
            {
                boolean support = false;
                // Each column needs dirt, sand or an Oil.host block within three blocks below the
                // floor; if any one of the 25 columns lacks it, the whole site is rejected.
                for (int d = 1; d <= 3; d++)
                {
                    var supportState = chunk.getBlockState(base.offset(dx, -d, dz));
                    if (Oil.host(supportState) || supportState.is(BlockTags.DIRT)
                        || supportState.is(BlockTags.SAND))
                    {
                        support = true;
                        break;
                    }
                }
                if (!support)
                {
                    progress.mark(key, 2);
                    return false;
                }

                for (int dy = 0; dy <= 4; dy++)
                {
                    var state = chunk.getBlockState(base.offset(dx, dy, dz));
                    if (!state.isAir() && !state.canBeReplaced())
                    {
                        progress.mark(key, 2);
                        return false;
                    }
                }
            }
        }

        String type = forcedType != null ? forcedType
            : new String[]{"blaze", "wither", "garden"}[random.nextInt(3)];
        var brick = type.equals("garden")
            ? Blocks.MOSSY_STONE_BRICKS.defaultBlockState()
            : Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        for (int dx = -2; dx <= 2; dx++)
        {
            for (int dz = -2; dz <= 2; dz++)
            {
                // Fill the gap under each column down to the first solid block.
                for (int d = 1; d <= 3; d++)
                {
                    var pillarPos = base.offset(dx, -d, dz);
                    var ground = chunk.getBlockState(pillarPos);
                    if (!ground.isAir() && !ground.canBeReplaced()) break;
                    level.setBlock(pillarPos, brick, Block.UPDATE_CLIENTS);
                }
                level.setBlock(base.offset(dx, 0, dz), brick, Block.UPDATE_CLIENTS);
                level.setBlock(base.offset(dx, 4, dz), brick, Block.UPDATE_CLIENTS);
                if (Math.abs(dx) == 2 || Math.abs(dz) == 2)
                {
                    for (int dy = 1; dy <= 3; dy++)
                    {
                        // Skipping the middle of the negative-z wall leaves a doorway one block
                        // wide and three blocks high.
                        if (dx == 0 && dz == -2) continue;
                        level.setBlock(base.offset(dx, dy, dz), brick, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }

        // The chest sits inside the walls at (1,1,1), off the center column that the spawner uses.
        var chestPos = base.offset(1, 1, 1);
        level.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_CLIENTS);
        if (level.getBlockEntity(chestPos) instanceof RandomizableContainerBlockEntity chest)
        {
            chest.setLootTable(ResourceKey.create(Registries.LOOT_TABLE,
                ResourceLocation.parse("torberia:chests/" + type)), random.nextLong());
        }

        if (!type.equals("garden"))
        {
            var spawnPos = base.above();
            level.setBlock(spawnPos, Blocks.SPAWNER.defaultBlockState(), Block.UPDATE_CLIENTS);
            if (level.getBlockEntity(spawnPos) instanceof SpawnerBlockEntity spawner)
            {
                spawner.getSpawner().setEntityId(type.equals("blaze")
                    ? EntityType.BLAZE : EntityType.WITHER_SKELETON, level, random, spawnPos);
                // setChanged flags the spawner so its new entity type is saved with the chunk.
                spawner.setChanged();
            }
        }
        else
        {
            level.setBlock(base.offset(-1, 1, 0), Blocks.SOUL_SAND.defaultBlockState(),
                Block.UPDATE_CLIENTS);
            level.setBlock(base.offset(-1, 2, 0), Blocks.NETHER_WART.defaultBlockState(),
                Block.UPDATE_CLIENTS);
        }

        progress.mark(key, 2);
        return true;
    }

    private Ruins() {}
}
