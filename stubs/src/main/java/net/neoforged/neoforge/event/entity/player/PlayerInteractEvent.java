// Stand-in for NeoForge's player interaction events (cancellable, with a result when cancelled).
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends PlayerEvent implements ICancellableEvent {
    private final InteractionHand hand;
    private InteractionResult result = InteractionResult.PASS;

    protected PlayerInteractEvent(Player player, InteractionHand hand) {
        super(player);
        this.hand = hand;
    }

    public ItemStack getItemStack() { return getEntity().getItemInHand(hand); }

    public void setCancellationResult(InteractionResult result) { this.result = result; }

    public InteractionResult getCancellationResult() { return result; }

    public static class EntityInteract extends PlayerInteractEvent {
        private final Entity target;

        public EntityInteract(Player player, InteractionHand hand, Entity target) {
            super(player, hand);
            this.target = target;
        }

        public Entity getTarget() { return target; }
    }

    public static class RightClickBlock extends PlayerInteractEvent {
        /**
         * The block position is ignored here, as in LeftClickBlock; NeoForge's block interaction
         * events expose it through getPos.
         */
        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos) { super(player, hand); }
    }

    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(Player player, InteractionHand hand) { super(player, hand); }
    }

    public static class LeftClickBlock extends PlayerInteractEvent {
        public LeftClickBlock(Player player, BlockPos pos) { super(player, InteractionHand.MAIN_HAND); }
    }
}
