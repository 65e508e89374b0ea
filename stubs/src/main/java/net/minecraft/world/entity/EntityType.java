// Stand-in for Minecraft's EntityType: a few vanilla types, registered by id.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;

public final class EntityType {
    public static final EntityType ZOMBIE = BuiltInRegistries.ENTITY_TYPE.register("zombie", new EntityType());
    public static final EntityType COW = BuiltInRegistries.ENTITY_TYPE.register("cow", new EntityType());
    public static final EntityType PLAYER = BuiltInRegistries.ENTITY_TYPE.register("player", new EntityType());
}
