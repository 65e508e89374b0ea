// Stand-in for Open Parties and Claims' server API: one per server, holding that server's claims,
// player configs and chunk protection.
package xaero.pac.common.server.api;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import xaero.pac.common.server.claims.ServerClaimsManager;
import xaero.pac.common.server.claims.protection.ChunkProtection;
import xaero.pac.common.server.player.config.PlayerConfigManager;

/**
 * Builds one instance per server on first request and keeps it in a weak map. Each instance starts
 * with its own empty claims, configs and parties, which live only in memory.
 */
public final class OpenPACServerAPI {
    private static final Map<MinecraftServer, OpenPACServerAPI> BY_SERVER = new WeakHashMap<>();

    private final ServerClaimsManager claimsManager = new ServerClaimsManager();
    private final PlayerConfigManager playerConfigs = new PlayerConfigManager();
    private final ChunkProtection chunkProtection = new ChunkProtection(playerConfigs);

    private OpenPACServerAPI() {
    }

    public static synchronized OpenPACServerAPI get(MinecraftServer server) {
        return BY_SERVER.computeIfAbsent(server, key -> new OpenPACServerAPI());
    }

    public ServerClaimsManager getServerClaimsManager() {
        return claimsManager;
    }

    public PlayerConfigManager getPlayerConfigs() {
        return playerConfigs;
    }

    public ChunkProtection getChunkProtection() {
        return chunkProtection;
    }
}
