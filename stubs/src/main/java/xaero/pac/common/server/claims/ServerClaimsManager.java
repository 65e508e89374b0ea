// Stand-in for Open Parties and Claims' claims manager: claims by dimension and chunk.
package xaero.pac.common.server.claims;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import xaero.pac.common.claims.player.PlayerChunkClaim;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;

public final class ServerClaimsManager implements IServerClaimsManagerAPI {
    private final Map<String, PlayerChunkClaim> claims = new HashMap<>();

    @Override
    public PlayerChunkClaim get(ResourceLocation dimension, int chunkX, int chunkZ) {
        return claims.get(dimension + " " + chunkX + " " + chunkZ);
    }

    /**
     * Claims a chunk for a player, or for the server (owner PlayerConfig.SERVER_CLAIM_UUID) under
     * the index of one of its sub-configs; -1 is the main config.
     */
    public void claim(ResourceLocation dimension, int chunkX, int chunkZ, UUID owner, int subConfigIndex) {
        claims.put(dimension + " " + chunkX + " " + chunkZ, new PlayerChunkClaim(owner, subConfigIndex));
    }
}
