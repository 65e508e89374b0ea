// Stand-in for Open Parties and Claims' claims manager API.
package xaero.pac.common.server.claims.api;

import net.minecraft.resources.ResourceLocation;
import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;

public interface IServerClaimsManagerAPI {
    /** The claim on that chunk, or null when it is unclaimed. */
    IPlayerChunkClaimAPI get(ResourceLocation dimension, int chunkX, int chunkZ);
}
