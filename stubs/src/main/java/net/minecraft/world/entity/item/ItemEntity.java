// Stand-in for Minecraft's dropped item entity.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item;

    /**
     * Minecraft also adds a random starting velocity.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        this.item = item;
        setPos(x, y, z);
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack stack) { item = stack; }
}
