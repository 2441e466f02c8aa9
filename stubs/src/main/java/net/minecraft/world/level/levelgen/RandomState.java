// Stand-in for Minecraft's per-world noise state.
package net.minecraft.world.level.levelgen;

public final class RandomState {
    private final NoiseRouter router;

    public RandomState(DensityFunction finalDensity) { this.router = new NoiseRouter(finalDensity); }

    public NoiseRouter router() { return router; }
}
