// Stand-in for Minecraft's chunk position; packed with x in the low 32 bits and z in the high 32 bits.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public final class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) { this.x = x; this.z = z; }

    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

    public static int getX(long packed) { return (int) packed; }

    public static int getZ(long packed) { return (int) (packed >>> 32); }

    public long toLong() { return asLong(x, z); }

    public int getMinBlockX() { return x << 4; }

    public int getMinBlockZ() { return z << 4; }

    public BlockPos getWorldPosition() { return new BlockPos(getMinBlockX(), 0, getMinBlockZ()); }

    public BlockPos getBlockAt(int localX, int y, int localZ) {
        return new BlockPos(getMinBlockX() + localX, y, getMinBlockZ() + localZ);
    }

    @Override
    public boolean equals(Object other) { return other instanceof ChunkPos pos && pos.x == x && pos.z == z; }

    /**
     * Hash values differ from Minecraft's own formula, so don't rely on specific numbers.
     */
    @Override
    public int hashCode() { return Long.hashCode(toLong()); }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
