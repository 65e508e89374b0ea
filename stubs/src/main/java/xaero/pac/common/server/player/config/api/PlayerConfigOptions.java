// Stand-in for Open Parties and Claims' named config options.
package xaero.pac.common.server.player.config.api;

import xaero.pac.common.server.player.config.PlayerConfigOptionSpec;

public final class PlayerConfigOptions {
    /** True while players in the claim are protected from other players, that is while PvP is off. */
    public static final IPlayerConfigOptionSpecAPI<Boolean> PROTECT_CLAIMED_CHUNKS_PLAYERS_FROM_PLAYERS =
            new PlayerConfigOptionSpec<>("claims.protection.playersFromPlayers", Boolean.class, true);

    private PlayerConfigOptions() {
    }
}
