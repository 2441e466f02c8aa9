// Stand-in for a modpack's island density function: floating islands within 5000 blocks of 0,0, tops between y 60 and 140.
package standin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.DensityFunction;

final class Islands implements DensityFunction {
    private static final int CELL = 256;
    private final long seed;

    Islands(long seed) { this.seed = seed; }

    private long hash(int cellX, int cellZ, int salt) {
        long h = seed ^ cellX * 0x9E3779B97F4A7C15L ^ cellZ * 0xC2B2AE3D27D4EB4FL ^ salt * 0x165667B19E3779F9L;
        h = (h ^ h >>> 30) * 0xBF58476D1CE4E5B9L;
        h = (h ^ h >>> 27) * 0x94D049BB133111EBL;
        return h ^ h >>> 31;
    }

    private int pick(int cellX, int cellZ, int salt, int bound) { return (int) Math.floorMod(hash(cellX, cellZ, salt), (long) bound); }

    // Island of a cell as {centre x, centre z, radius, top}, or null when the cell holds none.
    private int[] island(int cellX, int cellZ) {
        int radius = 40 + pick(cellX, cellZ, 1, 60);
        int x = cellX * CELL + radius + pick(cellX, cellZ, 2, CELL - 2 * radius);
        int z = cellZ * CELL + radius + pick(cellX, cellZ, 3, CELL - 2 * radius);
        if ((long) x * x + (long) z * z > 4900L * 4900L || pick(cellX, cellZ, 4, 100) >= 65) return null;
        return new int[] {x, z, radius, 64 + pick(cellX, cellZ, 5, 72)};
    }

    @Override
    public double compute(FunctionContext context) {
        int[] island = island(Math.floorDiv(context.blockX(), CELL), Math.floorDiv(context.blockZ(), CELL));
        if (island == null) return -1;
        double dx = context.blockX() - island[0], dz = context.blockZ() - island[1];
        double h = (dx * dx + dz * dz) / ((double) island[2] * island[2]);
        if (h >= 1) return -1;
        double top = island[3] - 8 * h + 2 * Math.sin(context.blockX() / 11.0) * Math.cos(context.blockZ() / 13.0);
        double bottom = island[3] - 12 - 40 * Math.sqrt(1 - h);
        return Math.min(top - context.blockY(), context.blockY() - bottom) / 8.0;
    }

    // The island nearest to 0,0 (by cell rings), standing on its top.
    BlockPos spawn() {
        for (int ring = 0; ring < 20; ring++) {
            for (int cellX = -ring; cellX <= ring; cellX++) for (int cellZ = -ring; cellZ <= ring; cellZ++) {
                if (Math.max(Math.abs(cellX), Math.abs(cellZ)) != ring) continue;
                int[] island = island(cellX, cellZ);
                if (island == null) continue;
                for (int y = 250; y > 0; y--) {
                    if (compute(new SinglePointContext(island[0], y, island[1])) > 0) return new BlockPos(island[0], y + 1, island[1]);
                }
            }
        }
        return new BlockPos(0, 100, 0);
    }
}
