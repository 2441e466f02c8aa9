// Stand-in for Minecraft's block list (the blocks the mods and the host use), with their tags.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Block.Kind.AIR, MapColor.NONE, Set.of()));
    public static final Block STONE = solid("stone", MapColor.STONE, BlockTags.BASE_STONE_OVERWORLD);
    public static final Block DIRT = solid("dirt", MapColor.DIRT, BlockTags.DIRT);
    public static final Block GRASS_BLOCK = solid("grass_block", MapColor.GRASS, BlockTags.DIRT);
    public static final Block SAND = register("sand", new FallingBlock(MapColor.SAND, Set.of(BlockTags.SAND)));
    public static final Block GRAVEL = register("gravel", new FallingBlock(MapColor.STONE, Set.of()));
    public static final Block SNOW_BLOCK = solid("snow_block", MapColor.SNOW);
    public static final Block SANDSTONE = solid("sandstone", MapColor.SAND);
    /**
     * Red sandstone gets the DIRT map colour in this stub, whereas Minecraft gives it
     * COLOR_ORANGE.
     */
    public static final Block RED_SANDSTONE = solid("red_sandstone", MapColor.DIRT);
    /**
     * Calcite gets the SNOW map colour in this stub, whereas Minecraft gives it TERRACOTTA_WHITE.
     */
    public static final Block CALCITE = solid("calcite", MapColor.SNOW);
    public static final Block IRON_ORE = solid("iron_ore", MapColor.STONE);
    public static final Block MAGMA_BLOCK = solid("magma_block", MapColor.NETHER);
    public static final Block POWDER_SNOW = solid("powder_snow", MapColor.SNOW);
    public static final Block MOSSY_STONE_BRICKS = solid("mossy_stone_bricks", MapColor.STONE);
    /**
     * COLOR_GRAY in this stub, whereas Minecraft gives these bricks COLOR_BLACK.
     */
    public static final Block POLISHED_BLACKSTONE_BRICKS = solid("polished_blackstone_bricks", MapColor.COLOR_GRAY);
    /**
     * Soul sand gets the DIRT map colour in this stub, whereas Minecraft gives it COLOR_BROWN.
     */
    public static final Block SOUL_SAND = solid("soul_sand", MapColor.DIRT);
    public static final Block CHEST = register("chest", new Block(Block.Kind.PARTIAL, MapColor.WOOD, Set.of()) {
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new RandomizableContainerBlockEntity(pos, state); }
    });
    public static final Block SPAWNER = register("spawner", new Block(Block.Kind.PARTIAL, MapColor.STONE, Set.of()) {
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new SpawnerBlockEntity(pos, state); }
    });
    public static final Block CACTUS = register("cactus", new Block(Block.Kind.PARTIAL, MapColor.PLANT, Set.of()));
    public static final Block WATER = register("water", new Block(Block.Kind.FLUID, MapColor.WATER, Set.of()));
    public static final Block KELP = plant("kelp", MapColor.WATER);
    public static final Block SHORT_GRASS = plant("short_grass", MapColor.PLANT);
    public static final Block TALL_GRASS = plant("tall_grass", MapColor.PLANT);
    public static final Block FERN = plant("fern", MapColor.PLANT);
    public static final Block LARGE_FERN = plant("large_fern", MapColor.PLANT);
    public static final Block SNOW = plant("snow", MapColor.SNOW);
    /**
     * Nether wart gets the NETHER map colour in this stub, whereas Minecraft gives it COLOR_RED.
     */
    public static final Block NETHER_WART = plant("nether_wart", MapColor.NETHER);

    @SafeVarargs
    private static Block solid(String name, MapColor color, TagKey<Block>... tags) {
        return register(name, new Block(Block.Kind.SOLID, color, Set.of(tags)));
    }

    private static Block plant(String name, MapColor color) {
        return register(name, new Block(Block.Kind.PLANT, color, Set.of()));
    }

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }

    private Blocks() {}
}
