// Stand-in for Minecraft's End portal block; only a mixin target here, never placed.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.world.level.material.MapColor;

public class EndPortalBlock extends Block {
    private EndPortalBlock() { super(Kind.PARTIAL, MapColor.NONE, Set.of()); }
}
