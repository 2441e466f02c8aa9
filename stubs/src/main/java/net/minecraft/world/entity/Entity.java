// Stand-in for Minecraft's entity: position, level, tick count and removal.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    public int tickCount;
    public float fallDistance;
    protected Level level;
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    private boolean removed;

    protected Entity(Level level) { this.level = level; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public MinecraftServer getServer() { return level instanceof ServerLevel server ? server.getServer() : null; }

    public UUID getUUID() { return uuid; }

    public Vec3 position() { return position; }

    public BlockPos blockPosition() { return BlockPos.containing(position); }

    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }

    public double distanceToSqr(Vec3 other) { return position.distanceToSqr(other); }

    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    public void setRot(float yRot, float xRot) { this.yRot = yRot; this.xRot = xRot; }

    public void stopRiding() {
    }

    public boolean isRemoved() { return removed; }

    public void discard() {
        removed = true;
        if (level instanceof ServerLevel server) server.removeEntity(this);
    }

    public boolean isAlive() { return !removed; }

    /**
     * Writes only the UUID; Minecraft also saves position, motion, rotation and other state.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putUUID("UUID", uuid);
        return tag;
    }
}
