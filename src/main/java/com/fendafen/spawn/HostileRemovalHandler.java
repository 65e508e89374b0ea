/*
 * Tracks hostile entities that join server levels and, on a timed pass, discards those now
 * standing in a no-hostile-spawn zone. Each join is recorded as a dimension and UUID key, held
 * both in a queue and in a set. A join that qualifies for removal right away is cancelled and its
 * key dropped. Each pass polls a bounded number of keys, discards matches, re-queues survivors at
 * the tail, and lets missing or removed entities fall out.
 */
package com.fendafen.spawn;

import com.fendafen.config.FendaFenConfig;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostileRemovalHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(HostileRemovalHandler.class);
    /**
     * This caps work per pass: one pass polls the smaller of 256 and the queue size, so 600 queued
     * keys take three passes to cycle.
     */
    private static final int MAX_CHECKS_PER_CLEANUP = 256;
    private static final int MAX_TRACKED_ENTITIES = 100_000;

    private final ArrayDeque<TrackedEntity> candidates = new ArrayDeque<>();
    /**
     * The queue gives pass order and the set rejects duplicates; track and the cleanup loop add
     * and remove in both, keeping one queue entry per set member.
     */
    private final Set<TrackedEntity> tracked = new HashSet<>();
    private int ticksUntilCleanup;

    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)) return;

        if (HostileMobHelper.isHostileMob(entity)) {
            track(level, entity.getUUID());
        }

        if (!FendaFenConfig.INSTANCE.removeExistingHostileMobs.get()) return;
        if (!HostileMobHelper.shouldRemoveHostile(entity, level)) return;

        event.setCanceled(true);
        // A cancelled join never adds the entity, so its tracking entry is dropped from the set and
        // the queue to free capacity.
        TrackedEntity reference = new TrackedEntity(level.dimension(), entity.getUUID());
        // The key was appended by track just above, so searching from the tail reaches it first.
        if (tracked.remove(reference)) candidates.removeLastOccurrence(reference);

        if (FendaFenConfig.INSTANCE.logBlockedSpawns.get()) {
            LOGGER.info(
                "Removed hostile mob on join at {} in {}",
                entity.chunkPosition(),
                level.dimension().location()
            );
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Passes run while removal is switched off too, so mobs gone meanwhile drop out of
        // tracking; shouldRemoveHostile keeps the discard off until removal is enabled.
        int intervalSeconds = FendaFenConfig.INSTANCE.cleanupIntervalSeconds.get();
        if (intervalSeconds <= 0) return;

        if (ticksUntilCleanup > 0) {
            ticksUntilCleanup--;
            return;
        }
        // At 20 ticks per second an interval of 5 sets 100, and the pass waits out those 100
        // decrements, so passes come 101 ticks apart; the counter starts at 0, so the first pass
        // runs on the first tick.
        ticksUntilCleanup = intervalSeconds * 20;

        cleanupTrackedHostiles(event.getServer());
    }

    private void cleanupTrackedHostiles(MinecraftServer server) {
        // The count is fixed before the loop and never exceeds the starting size, so keys
        // re-queued at the tail during this pass are not examined again in it.
        int checks = Math.min(MAX_CHECKS_PER_CLEANUP, candidates.size());
        for (int i = 0; i < checks; i++) {
            TrackedEntity reference = candidates.pollFirst();
            if (reference == null) return;
            tracked.remove(reference);

            ServerLevel level = server.getLevel(reference.dimension());
            Entity entity = level == null ? null : level.getEntity(reference.id());
            if (entity == null || entity.isRemoved() || !HostileMobHelper.isHostileMob(entity)) continue;

            if (HostileMobHelper.shouldRemoveHostile(entity, level)) {
                entity.discard();
                if (FendaFenConfig.INSTANCE.logBlockedSpawns.get()) {
                    LOGGER.info(
                        "Removed existing hostile mob at {} in {}",
                        entity.chunkPosition(),
                        level.dimension().location()
                    );
                }
            } else {
                // Still alive outside a no-spawn zone, or removal is off: check it again in a later
                // pass
                track(level, entity.getUUID());
            }
        }
    }

    private void track(ServerLevel level, UUID id) {
        TrackedEntity reference = new TrackedEntity(level.dimension(), id);
        // The size check comes first, so the cap holds for new keys; a duplicate makes add return
        // false and is not queued twice.
        if (tracked.size() >= MAX_TRACKED_ENTITIES || !tracked.add(reference)) return;
        candidates.addLast(reference);
    }

    private record TrackedEntity(ResourceKey<Level> dimension, UUID id) {}
}
