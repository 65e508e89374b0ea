// Stand-in for Open Parties and Claims' config option: its id, value type and default.
package xaero.pac.common.server.player.config;

import xaero.pac.common.server.player.config.api.IPlayerConfigOptionSpecAPI;

public record PlayerConfigOptionSpec<T extends Comparable<T>>(String id, Class<T> type, T defaultValue)
        implements IPlayerConfigOptionSpecAPI<T> {
    @Override
    public String getShortenedId() {
        return id;
    }

    @Override
    public Class<T> getType() {
        return type;
    }

    @Override
    public T getDefaultValue() {
        return defaultValue;
    }
}
