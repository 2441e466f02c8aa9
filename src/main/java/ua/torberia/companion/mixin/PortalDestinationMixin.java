/*
 * Runs at the head of the portal-destination lookup of both nether and end portal blocks. When
 * Companion.deny refuses the entity, it sets the return value to null, which cancels the method so
 * the vanilla lookup never runs.
 */
package ua.torberia.companion.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.portal.DimensionTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ua.torberia.companion.Companion;

@Mixin(value = {NetherPortalBlock.class, EndPortalBlock.class}, remap = false)
public abstract class PortalDestinationMixin
{
    @Inject(method = "getPortalDestination", at = @At("HEAD"), cancellable = true, remap = false)
    private void torberia$guardPortalBeforeGeneration(
        ServerLevel level, Entity entity, BlockPos pos,
        CallbackInfoReturnable<DimensionTransition> cir)
    {
        // Nether portals switch between Overworld and Nether; end portals lead to the Overworld
        // from the End and to the End from anywhere else. The cast to Object lets the mixin test
        // which target class it is running in.
        ResourceKey<Level> destination = (Object) this instanceof NetherPortalBlock
            ? (level.dimension() == Level.NETHER ? Level.OVERWORLD : Level.NETHER)
            : (level.dimension() == Level.END ? Level.OVERWORLD : Level.END);
        if (Companion.deny(entity, destination))
        {
            cir.setReturnValue(null);
        }
    }
}
