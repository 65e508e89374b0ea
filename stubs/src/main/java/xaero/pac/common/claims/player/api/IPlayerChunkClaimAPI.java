// Stand-in for Open Parties and Claims' chunk claim API.
package xaero.pac.common.claims.player.api;

import java.util.UUID;

public interface IPlayerChunkClaimAPI {
    UUID getPlayerId();

    /** The owner's sub-config the chunk is claimed under; negative for its main config. */
    int getSubConfigIndex();
}
