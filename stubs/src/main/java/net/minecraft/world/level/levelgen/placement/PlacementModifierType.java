// Stand-in for Minecraft's placement modifier type: the codec a modifier is decoded with.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;

@FunctionalInterface
public interface PlacementModifierType<P extends PlacementModifier> {
    MapCodec<P> codec();
}
