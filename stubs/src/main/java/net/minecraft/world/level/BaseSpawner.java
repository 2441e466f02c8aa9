// Stand-in for Minecraft's mob spawner logic: the entity it spawns.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;

public class BaseSpawner {
    private EntityType<?> entity;

    public void setEntityId(EntityType<?> type, Level level, RandomSource random, BlockPos pos) { entity = type; }

    public EntityType<?> getEntity() { return entity; }
}
