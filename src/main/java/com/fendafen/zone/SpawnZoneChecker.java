/*
 * Answers zone questions for a chunk by asking the claim integrations. An OPAC server claim, when
 * found, decides alone through the rules stored for its sub-config id. Only when there is none
 * does an FTB server team claim count, under the rules stored as "main". Player-claim blocking has
 * its own config switch and checks OPAC player claims first, then FTB player team claims.
 */
package com.fendafen.zone;

import com.fendafen.config.FendaFenConfig;
import com.fendafen.integration.FtbIntegration;
import com.fendafen.integration.OpacIntegration;
import com.fendafen.rules.ServerClaimRules;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class SpawnZoneChecker {
    private SpawnZoneChecker() {}

    public static boolean isNoHostileSpawnZone(MinecraftServer server, ResourceKey<Level> dimension, ChunkPos chunkPos) {
        return shouldBlockHostileSpawns(server, dimension, chunkPos);
    }

    public static boolean shouldBlockHostileSpawns(MinecraftServer server, ResourceKey<Level> dimension, ChunkPos chunkPos) {
        Optional<String> opacId = OpacIntegration.getOpacServerClaimSubConfigId(server, dimension.location(), chunkPos);
        if (opacId.isPresent()) {
            // An OPAC server claim wins even if FTB also claims the chunk; with neither an OPAC
            // nor an FTB server claim, spawns are not blocked.
            return !ServerClaimRules.isMobSpawnAllowed(server, opacId.get());
        }

        return FtbIntegration.isFtbServerTeamClaim(dimension, chunkPos)
            && !ServerClaimRules.isMobSpawnAllowed(server, "main");
    }

    public static boolean isPlayerProtectionZone(MinecraftServer server, ResourceKey<Level> dimension, ChunkPos chunkPos) {
        Optional<String> opacId = OpacIntegration.getOpacServerClaimSubConfigId(server, dimension.location(), chunkPos);
        if (opacId.isPresent()) {
            return ServerClaimRules.isPlayerProtectionEnabled(server, opacId.get());
        }

        return FtbIntegration.isFtbServerTeamClaim(dimension, chunkPos)
            && ServerClaimRules.isPlayerProtectionEnabled(server, "main");
    }

    public static boolean isPlayerClaimNoHostileSpawnZone(
        MinecraftServer server, ResourceKey<Level> dimension, ChunkPos chunkPos
    ) {
        // With this switch off, no chunk counts as a player-claim zone, so HostileSpawnHandler
        // never applies the player-claim policy.
        if (!FendaFenConfig.INSTANCE.enablePlayerClaimSpawnBlocking.get()) {
            return false;
        }
        if (OpacIntegration.isOpacPlayerClaim(server, dimension.location(), chunkPos)) {
            return true;
        }
        return FtbIntegration.isFtbPlayerTeamClaim(dimension, chunkPos);
    }
}
