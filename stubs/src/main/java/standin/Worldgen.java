// Stand-in for a modpack's world generation data: the companion's lake and an example lead vein on each new overworld chunk.
package standin;

import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.drmangotea.tfmg.TfmgBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

public final class Worldgen {
    static final ResourceLocation ISLAND_LAKE = ResourceLocation.fromNamespaceAndPath("torberia_companion", "island_lake");
    static final ResourceLocation ISLAND_ORE_HEIGHT = ResourceLocation.fromNamespaceAndPath("torberia_companion", "island_ore_height");
    static final ResourceLocation LEAD_VEIN = ResourceLocation.fromNamespaceAndPath("torberia", "lead_vein");
    static final String LEAD_VEIN_PLACEMENT = "{\"percent\":{\"type\":\"minecraft:uniform\",\"min_inclusive\":20,\"max_inclusive\":80}}";

    // Registers torberia:lead_vein once the mods have registered their modifier types; again after a restart is a no-op.
    static void registerPlacedFeatures() {
        if (BuiltInRegistries.PLACED_FEATURE.containsKey(LEAD_VEIN)) return;
        PlacementModifierType<?> type = BuiltInRegistries.PLACEMENT_MODIFIER_TYPE.get(ISLAND_ORE_HEIGHT);
        if (type == null) return;
        JsonObject json = JsonParser.parseString(LEAD_VEIN_PLACEMENT).getAsJsonObject();
        PlacementModifier height = type.codec().decode(json);
        BuiltInRegistries.PLACED_FEATURE.register(LEAD_VEIN, new PlacedFeature(new Vein(Blocks.IRON_ORE), List.of(height)));
    }

    @SuppressWarnings("unchecked")
    public static void decorate(WorldGenLevel region, ChunkPos pos) {
        ServerLevel level = region.getLevel();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomSource random = RandomSource.create(level.getSeed() ^ pos.toLong() * 0x5DEECE66DL);
        BlockPos origin = pos.getWorldPosition();
        Feature<?> lake = BuiltInRegistries.FEATURE.get(ISLAND_LAKE);
        if (lake != null) {
            ((Feature<NoneFeatureConfiguration>) lake).place(NoneFeatureConfiguration.INSTANCE, region, generator, random, origin);
        }
        PlacedFeature vein = BuiltInRegistries.PLACED_FEATURE.get(LEAD_VEIN);
        if (vein != null) vein.placeWithBiomeCheck(region, generator, random, origin);
    }

    // Places a TFMG oil scanner; its block entity comes with the block.
    public static void placeScanner(ServerLevel level, BlockPos pos) {
        level.setBlock(pos, TfmgBlocks.SCANNER.defaultBlockState(), Block.UPDATE_ALL);
    }

    // A small ore blob: a random walk of a few steps from the origin, turning stone into ore inside the origin's chunk.
    static final class Vein extends Feature<NoneFeatureConfiguration> {
        private final Block ore;

        Vein(Block ore) {
            super(NoneFeatureConfiguration.CODEC);
            this.ore = ore;
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            ChunkPos chunk = new ChunkPos(context.origin());
            RandomSource random = context.random();
            BlockPos pos = context.origin();
            boolean placed = false;
            for (int step = 3 + random.nextInt(4); step > 0; step--) {
                if (new ChunkPos(pos).equals(chunk) && context.level().getBlockState(pos).is(BlockTags.BASE_STONE_OVERWORLD)) {
                    placed |= context.level().setBlock(pos, ore.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                pos = pos.relative(Direction.values()[random.nextInt(6)]);
            }
            return placed;
        }
    }

    private Worldgen() {}
}
