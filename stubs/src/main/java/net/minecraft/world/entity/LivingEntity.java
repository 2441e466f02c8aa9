// Stand-in for Minecraft's living entity: health.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 20;

    protected LivingEntity(Level level) { super(level); }

    public float getHealth() { return health; }

    /**
     * Only clamped below; Minecraft also caps above.
     */
    public void setHealth(float health) { this.health = Math.max(0, health); }

    @Override
    public boolean isAlive() { return super.isAlive() && health > 0; }
}
