// Stand-in for Minecraft's chunk: 16 x 256 x 16 block states and heightmap queries.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements BlockGetter {
    /**
     * The height is fixed to y 0 to 255 here, whereas Minecraft chunks take their range from the
     * level, which is -64 to 319 in the default Overworld.
     */
    public static final int HEIGHT = 256;
    private final ChunkPos pos;
    private final BlockState[] states = new BlockState[16 * 16 * HEIGHT];

    protected ChunkAccess(ChunkPos pos) {
        this.pos = pos;
        Arrays.fill(states, Blocks.AIR.defaultBlockState());
    }

    public ChunkPos getPos() { return pos; }

    private static int index(int x, int y, int z) { return (y * 16 + (z & 15)) * 16 + (x & 15); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (pos.getY() < 0 || pos.getY() >= HEIGHT) return Blocks.AIR.defaultBlockState();
        return states[index(pos.getX(), pos.getY(), pos.getZ())];
    }

    public void setBlockState(BlockPos pos, BlockState state) {
        if (pos.getY() >= 0 && pos.getY() < HEIGHT) states[index(pos.getX(), pos.getY(), pos.getZ())] = state;
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = HEIGHT - 1; y >= 0; y--) {
            if (type.isOpaque().test(states[index(x, y, z)])) return y;
        }
        return -1;
    }
}
