// Stand-in for the TFMG mod's oil scanner block entity: reports whether a chunk holds an oil deposit at any height.
package com.drmangotea.tfmg;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class OilScannerBlockEntity extends BlockEntity {
    public OilScannerBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    public boolean hasOil(BlockPos pos) {
        Level level = getLevel();
        if (level == null) return false;
        ChunkPos chunk = new ChunkPos(pos);
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = level.getMinBuildHeight(); y < level.getMinBuildHeight() + ChunkAccess.HEIGHT; y++) {
                    if (level.getBlockState(chunk.getBlockAt(x, y, z)).is(TfmgBlocks.OIL_DEPOSIT)) return true;
                }
            }
        }
        return false;
    }
}
