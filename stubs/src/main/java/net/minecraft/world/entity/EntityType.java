// Stand-in for Minecraft's entity types (the ones the mods name).
package net.minecraft.world.entity;

public record EntityType<T>(String id) {
    public static final EntityType<Entity> BLAZE = new EntityType<>("minecraft:blaze");
    public static final EntityType<Entity> WITHER_SKELETON = new EntityType<>("minecraft:wither_skeleton");
}
