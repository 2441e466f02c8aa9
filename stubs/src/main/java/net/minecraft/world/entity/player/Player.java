// Stand-in for Minecraft's player: profile, inventory, hands and messages.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    public AbstractContainerMenu containerMenu = new AbstractContainerMenu(inventory);
    private boolean shiftKeyDown;

    protected Player(Level level, GameProfile profile) {
        super(level);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    public GameProfile getGameProfile() { return profile; }

    public String getScoreboardName() { return profile.getName(); }

    public Inventory getInventory() { return inventory; }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.setItem(inventory.selected, stack);
        else inventory.offhand = stack;
    }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }

    /**
     * Always true here; Minecraft answers from the player's abilities, false in adventure mode.
     */
    public boolean mayBuild() { return true; }

    public abstract void sendSystemMessage(Component message);

    public abstract void displayClientMessage(Component message, boolean actionBar);

    /**
     * Gives an entity even for an empty stack, where Minecraft returns null.
     */
    public ItemEntity drop(ItemStack stack, boolean randomly) {
        ItemEntity entity = new ItemEntity(level, position().x, position().y + 1.3, position().z, stack);
        if (level instanceof net.minecraft.server.level.ServerLevel server) server.addFreshEntity(entity);
        return entity;
    }
}
