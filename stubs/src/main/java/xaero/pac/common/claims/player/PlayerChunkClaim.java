// Stand-in for Open Parties and Claims' chunk claim: its owner and sub-config index.
package xaero.pac.common.claims.player;

import java.util.UUID;

import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;

public record PlayerChunkClaim(UUID playerId, int subConfigIndex) implements IPlayerChunkClaimAPI {
    @Override
    public UUID getPlayerId() {
        return playerId;
    }

    @Override
    public int getSubConfigIndex() {
        return subConfigIndex;
    }
}
