/*
 * Decides whether an existing hostile entity should be removed. The entity must implement Enemy,
 * must not already be removed, and must stand in a chunk the zone checker marks as
 * no-hostile-spawn, and both the enabled and remove-existing config switches must be on.
 */
package com.fendafen.spawn;

import com.fendafen.config.FendaFenConfig;
import com.fendafen.zone.SpawnZoneChecker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ChunkPos;

public final class HostileMobHelper {
    private HostileMobHelper() {}

    public static boolean isHostileMob(Entity entity) {
        return entity instanceof Enemy;
    }

    public static boolean shouldRemoveHostile(Entity entity, ServerLevel level) {
        if (!FendaFenConfig.INSTANCE.enabled.get()) {
            return false;
        }
        if (!FendaFenConfig.INSTANCE.removeExistingHostileMobs.get()) {
            return false;
        }
        // These are checked after the cheap config flags, so the zone lookup runs only for live
        // Enemy entities.
        if (!isHostileMob(entity) || entity.isRemoved()) {
            return false;
        }

        ChunkPos chunkPos = entity.chunkPosition();
        return SpawnZoneChecker.isNoHostileSpawnZone(level.getServer(), level.dimension(), chunkPos);
    }
}
