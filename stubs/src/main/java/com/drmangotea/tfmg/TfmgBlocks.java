// Stand-in for the TFMG mod's blocks: the oil deposit and the oil scanner.
package com.drmangotea.tfmg;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public final class TfmgBlocks {
    public static final Block OIL_DEPOSIT = new Block(Block.Kind.SOLID, MapColor.COLOR_GRAY, Set.of());
    public static final Block SCANNER = new Block(Block.Kind.PARTIAL, MapColor.COLOR_LIGHT_GRAY, Set.of()) {
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new OilScannerBlockEntity(pos, state); }
    };

    // Called by the host when TFMG counts as installed; a second call (a restart) changes nothing.
    public static void register() {
        ResourceLocation deposit = ResourceLocation.fromNamespaceAndPath("tfmg", "oil_deposit");
        if (BuiltInRegistries.BLOCK.containsKey(deposit)) return;
        BuiltInRegistries.BLOCK.register(deposit, OIL_DEPOSIT);
        BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("tfmg", "oil_scanner"), SCANNER);
    }

    private TfmgBlocks() {}
}
