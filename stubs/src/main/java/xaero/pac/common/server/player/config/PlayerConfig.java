// Stand-in for Open Parties and Claims' player config: an owner's main config, or one of its
// sub-configs, with the option values stored in it.
package xaero.pac.common.server.player.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import xaero.pac.common.server.player.config.api.IPlayerConfigAPI;
import xaero.pac.common.server.player.config.api.IPlayerConfigOptionSpecAPI;

/**
 * Sub-configs get indices 0, 1, 2 and on in creation order, and an index is not reused after its
 * sub-config is removed. Looking up index -1 or an unknown index gives the main config back. A
 * main config allows every option. A sub-config refuses only the ids its main config listed
 * through disallowInSubConfigs. Values are kept only in memory.
 */
public final class PlayerConfig implements IPlayerConfigAPI {
    /** The owner id of the server's own claims. */
    public static final UUID SERVER_CLAIM_UUID = new UUID(0L, 0L);

    private final UUID playerId;
    private final PlayerConfig mainConfig;
    private final String subId;
    private final int subIndex;
    private final Map<IPlayerConfigOptionSpecAPI<?>, Object> values = new HashMap<>();
    private final Map<String, PlayerConfig> subConfigs = new LinkedHashMap<>();
    private final Set<String> notSubConfigurable = new HashSet<>();
    private int nextSubIndex;

    PlayerConfig(UUID playerId) {
        this(playerId, null, null, -1);
    }

    private PlayerConfig(UUID playerId, PlayerConfig mainConfig, String subId, int subIndex) {
        this.playerId = playerId;
        this.mainConfig = mainConfig;
        this.subId = subId;
        this.subIndex = subIndex;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    /** The index that claims made under this sub-config carry; -1 for a main config. */
    public int getSubIndex() {
        return subIndex;
    }

    @Override
    public String getSubId() {
        return subId;
    }

    @Override
    public PlayerConfig getEffectiveSubConfig(int subIndex) {
        for (PlayerConfig subConfig : subConfigs.values()) {
            if (subConfig.subIndex == subIndex) {
                return subConfig;
            }
        }
        return this;
    }

    @Override
    public PlayerConfig getEffectiveSubConfig(String subId) {
        return subConfigs.getOrDefault(subId, this);
    }

    @Override
    public boolean subConfigExists(String subId) {
        return subConfigs.containsKey(subId);
    }

    @Override
    public List<String> getSubConfigIds() {
        return List.copyOf(subConfigs.keySet());
    }

    @Override
    public PlayerConfig getSubConfig(String subId) {
        return subConfigs.get(subId);
    }

    @Override
    public PlayerConfig createSubConfig(String subId) {
        if (!subId.matches("[a-zA-Z0-9_-]{1,16}") || subConfigs.containsKey(subId)) {
            return null;
        }
        PlayerConfig subConfig = new PlayerConfig(playerId, this, subId, nextSubIndex++);
        subConfigs.put(subId, subConfig);
        return subConfig;
    }

    @Override
    public void removeSubConfig(String subId) {
        subConfigs.remove(subId);
    }

    @Override
    public <T extends Comparable<T>> T getRaw(IPlayerConfigOptionSpecAPI<T> option) {
        return option.getType().cast(values.get(option));
    }

    @Override
    public <T extends Comparable<T>> T getFromEffectiveConfig(IPlayerConfigOptionSpecAPI<T> option) {
        T own = getRaw(option);
        if (own != null) {
            return own;
        }
        return mainConfig != null ? mainConfig.getFromEffectiveConfig(option) : option.getDefaultValue();
    }

    /** As the server's OPAC config does: the option can no longer be set in this config's sub-configs. */
    public void disallowInSubConfigs(String optionId) {
        notSubConfigurable.add(optionId);
    }

    @Override
    public boolean isOptionAllowed(IPlayerConfigOptionSpecAPI<?> option) {
        return mainConfig == null || !mainConfig.notSubConfigurable.contains(option.getShortenedId());
    }

    @Override
    public <T extends Comparable<T>> SetResult tryToSet(IPlayerConfigOptionSpecAPI<T> option, T value) {
        if (!isOptionAllowed(option)) {
            return SetResult.ILLEGAL_OPTION;
        }
        if (value == null) {
            values.remove(option);
            return SetResult.DEFAULTED;
        }
        if (!option.getType().isInstance(value)) {
            return SetResult.INVALID;
        }
        values.put(option, value);
        return SetResult.SUCCESS;
    }
}
