// Stand-in for Open Parties and Claims' player config manager: a config per owner (the server claims
// have their own) and the options they hold.
package xaero.pac.common.server.player.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import xaero.pac.common.server.player.config.api.IPlayerConfigManagerAPI;
import xaero.pac.common.server.player.config.api.IPlayerConfigOptionSpecAPI;
import xaero.pac.common.server.player.config.api.PlayerConfigOptions;

/**
 * Any owner id, server claims included, gets a blank config on its first lookup. Only these six
 * options are listed, far fewer than Open Parties and Claims defines.
 */
public final class PlayerConfigManager implements IPlayerConfigManagerAPI {
    private static final List<IPlayerConfigOptionSpecAPI<?>> OPTIONS = List.of(
            PlayerConfigOptions.PROTECT_CLAIMED_CHUNKS_PLAYERS_FROM_PLAYERS,
            new PlayerConfigOptionSpec<>("claims.protection.exceptions.naturalSpawnHostile", Boolean.class, false),
            new PlayerConfigOptionSpec<>("claims.protection.exceptions.naturalSpawnFriendly", Boolean.class, false),
            new PlayerConfigOptionSpec<>("claims.protection.exceptions.spawnersHostile", Boolean.class, false),
            new PlayerConfigOptionSpec<>("claims.protection.exceptions.spawnersFriendly", Boolean.class, false),
            new PlayerConfigOptionSpec<>("claims.protection.exceptionGroups.block.interact.Doors", Integer.class, 0));

    private final Map<UUID, PlayerConfig> configs = new HashMap<>();

    @Override
    public PlayerConfig getServerClaimConfig() {
        return getLoadedConfig(PlayerConfig.SERVER_CLAIM_UUID);
    }

    public PlayerConfig getLoadedConfig(UUID playerId) {
        return configs.computeIfAbsent(playerId, PlayerConfig::new);
    }

    @Override
    public Stream<IPlayerConfigOptionSpecAPI<?>> getAllOptionsStream() {
        return OPTIONS.stream();
    }
}
