/*
 * Maps a spawn type onto a block decision using config flags, with separate flag sets for
 * server-claim zones and for player claims. Player claims first consult a list of allowed spawn
 * type names, which overrides both block flags.
 */
package com.fendafen.spawn;

import com.fendafen.config.FendaFenConfig;

import java.util.List;
import java.util.Locale;

import net.minecraft.world.entity.MobSpawnType;

public final class SpawnTypePolicy {
    private SpawnTypePolicy() {}

    public static boolean shouldBlockFendaFen(MobSpawnType spawnType) {
        return shouldBlockSpawn(
            spawnType,
            FendaFenConfig.INSTANCE.blockNaturalHostileSpawn.get(),
            FendaFenConfig.INSTANCE.blockSpawnerHostileSpawn.get()
        );
    }

    public static boolean shouldBlockPlayerClaimSpawn(MobSpawnType spawnType) {
        if (isAllowedSpawnType(spawnType, FendaFenConfig.INSTANCE.allowedSpawnTypesInPlayerClaims.get())) {
            return false;
        }

        return shouldBlockSpawn(
            spawnType,
            FendaFenConfig.INSTANCE.blockNaturalHostileSpawnInPlayerClaims.get(),
            FendaFenConfig.INSTANCE.blockSpawnerHostileSpawnInPlayerClaims.get()
        );
    }

    private static boolean shouldBlockSpawn(MobSpawnType spawnType, boolean blockNatural, boolean blockSpawner) {
        // A null type is treated as natural and so follows blockNatural.
        if (spawnType == null) {
            return blockNatural;
        }
        if (spawnType == MobSpawnType.SPAWNER) {
            return blockSpawner;
        }
        if (isNaturalLike(spawnType)) {
            return blockNatural;
        }
        // Any type that is neither SPAWNER nor natural-like, such as SPAWN_EGG or COMMAND, is
        // never blocked here.
        return false;
    }

    private static boolean isNaturalLike(MobSpawnType spawnType) {
        return spawnType == MobSpawnType.NATURAL
            || spawnType == MobSpawnType.PATROL
            || spawnType == MobSpawnType.REINFORCEMENT
            || spawnType == MobSpawnType.STRUCTURE
            || spawnType == MobSpawnType.JOCKEY
            || spawnType == MobSpawnType.CHUNK_GENERATION
            || spawnType == MobSpawnType.EVENT;
    }

    private static boolean isAllowedSpawnType(MobSpawnType spawnType, List<? extends String> allowedTypes) {
        // A missing or empty list allows nothing extra, leaving the decision to the block flags.
        if (spawnType == null || allowedTypes == null || allowedTypes.isEmpty()) {
            return false;
        }

        // Matching ignores case and surrounding spaces, so a list entry " Spawner " matches
        // SPAWNER.
        String spawnTypeName = spawnType.name().toLowerCase(Locale.ROOT);
        for (String entry : allowedTypes) {
            if (entry == null) {
                continue;
            }
            if (entry.trim().equalsIgnoreCase(spawnTypeName)) {
                return true;
            }
        }
        return false;
    }
}
