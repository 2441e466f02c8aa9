// Stand-in for Minecraft's falling block (sand, gravel).
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.MapColor;

public class FallingBlock extends Block {
    public FallingBlock(MapColor mapColor, Set<TagKey<Block>> tags) { super(Kind.SOLID, mapColor, tags); }
}
