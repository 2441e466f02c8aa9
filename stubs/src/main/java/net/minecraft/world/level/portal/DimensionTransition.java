// Stand-in for Minecraft's dimension transition (where a portal sends an entity); only named by the mixin.
package net.minecraft.world.level.portal;

public final class DimensionTransition {
    private DimensionTransition() {}
}
