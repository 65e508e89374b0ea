// Stand-in for Minecraft's Entity: a type, a level, a UUID, a position and a removed flag.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class Entity {
    private final EntityType type;
    private final Level level;
    private final UUID uuid = UUID.randomUUID();
    private BlockPos position = new BlockPos(0, 64, 0);
    private boolean removed;

    public Entity(EntityType type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setPos(double x, double y, double z) {
        position = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public BlockPos blockPosition() {
        return position;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(position);
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        // This only sets the flag, unlike Minecraft, where discard also takes the entity out of
        // its level.
        removed = true;
    }
}
