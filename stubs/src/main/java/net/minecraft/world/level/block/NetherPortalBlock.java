// Stand-in for Minecraft's Nether portal block; only a mixin target here, never placed.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.world.level.material.MapColor;

public class NetherPortalBlock extends Block {
    private NetherPortalBlock() { super(Kind.PARTIAL, MapColor.NONE, Set.of()); }
}
