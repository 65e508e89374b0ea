/*
 * Cancels hostile mob spawns at finalize time, based on which kind of claim covers the chunk.
 * Server no-spawn zones take precedence: if the chunk is one, only the server-claim spawn-type
 * policy decides. The method then returns without the player-claim check, even when that policy
 * lets the spawn through. Otherwise a player claim with blocking enabled applies its own policy.
 */
package com.fendafen.spawn;

import com.fendafen.config.FendaFenConfig;
import com.fendafen.zone.SpawnZoneChecker;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostileSpawnHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(HostileSpawnHandler.class);

    @SubscribeEvent
    public void onFinalizeSpawn(FinalizeSpawnEvent event) {
        if (!FendaFenConfig.INSTANCE.enabled.get()) {
            return;
        }

        Mob entity = event.getEntity();
        // Only entities implementing Enemy count as hostile; the server-level guard below keeps
        // the claim lookups off the client.
        if (!(entity instanceof Enemy)) {
            return;
        }
        if (!(entity.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        MinecraftServer server = serverLevel.getServer();
        ChunkPos chunkPos = entity.chunkPosition();
        MobSpawnType spawnType = event.getSpawnType();

        if (SpawnZoneChecker.isNoHostileSpawnZone(server, serverLevel.dimension(), chunkPos)) {
            if (SpawnTypePolicy.shouldBlockFendaFen(spawnType)) {
                cancelSpawn(event, chunkPos, serverLevel, "server claim");
            }
            return;
        }

        if (SpawnZoneChecker.isPlayerClaimNoHostileSpawnZone(server, serverLevel.dimension(), chunkPos)
                && SpawnTypePolicy.shouldBlockPlayerClaimSpawn(spawnType)) {
            cancelSpawn(event, chunkPos, serverLevel, "player claim");
        }
    }

    private static void cancelSpawn(FinalizeSpawnEvent event, ChunkPos chunkPos, ServerLevel serverLevel, String zoneType) {
        // This stops only this spawn; the zone label feeds nothing but the log line.
        event.setSpawnCancelled(true);
        if (FendaFenConfig.INSTANCE.logBlockedSpawns.get()) {
            LOGGER.info("Blocked hostile spawn ({}) at {} in {} (spawnType={})",
                zoneType, chunkPos, serverLevel.dimension().location(), event.getSpawnType());
        }
    }
}
