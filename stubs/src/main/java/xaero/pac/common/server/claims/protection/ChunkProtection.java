// Stand-in for Open Parties and Claims' chunk protection: who may use a player's claimed chunks
// (the owner and the members of the owner's party).
package xaero.pac.common.server.claims.protection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.server.player.config.PlayerConfig;
import xaero.pac.common.server.player.config.PlayerConfigManager;

public final class ChunkProtection {
    private final PlayerConfigManager playerConfigs;
    private final Map<UUID, Set<UUID>> parties = new HashMap<>();

    public ChunkProtection(PlayerConfigManager playerConfigs) {
        this.playerConfigs = playerConfigs;
    }

    public PlayerConfig getClaimConfig(IPlayerChunkClaimAPI claim) {
        return playerConfigs.getLoadedConfig(claim.getPlayerId());
    }

    public boolean hasChunkAccess(PlayerConfig claimConfig, UUID playerId) {
        UUID owner = claimConfig.getPlayerId();
        return owner.equals(playerId) || parties.getOrDefault(owner, Set.of()).contains(playerId);
    }

    /** Adds a member to the owner's party, as accepting a party invite does. */
    public void addPartyMember(UUID owner, UUID member) {
        parties.computeIfAbsent(owner, key -> new HashSet<>()).add(member);
    }
}
