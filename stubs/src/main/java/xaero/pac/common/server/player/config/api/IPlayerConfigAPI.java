// Stand-in for Open Parties and Claims' player config API.
package xaero.pac.common.server.player.config.api;

import java.util.List;

public interface IPlayerConfigAPI {
    /** The sub-config's id; null for a main config. */
    String getSubId();

    /** The sub-config with that index, or this config when there is none. */
    IPlayerConfigAPI getEffectiveSubConfig(int subIndex);

    /** The sub-config with that id, or this config when there is none. */
    IPlayerConfigAPI getEffectiveSubConfig(String subId);

    boolean subConfigExists(String subId);

    List<String> getSubConfigIds();

    /** The sub-config with that id, or null. */
    IPlayerConfigAPI getSubConfig(String subId);

    /** A new empty sub-config; null when the id is taken or not 1-16 letters, digits, '-' or '_'. */
    IPlayerConfigAPI createSubConfig(String subId);

    void removeSubConfig(String subId);

    /** The value stored in this config itself, or null. */
    <T extends Comparable<T>> T getRaw(IPlayerConfigOptionSpecAPI<T> option);

    /** This config's own value, else its main config's, else the option's default. */
    <T extends Comparable<T>> T getFromEffectiveConfig(IPlayerConfigOptionSpecAPI<T> option);

    boolean isOptionAllowed(IPlayerConfigOptionSpecAPI<?> option);

    /**
     * Stores the value; null clears it back to the inherited one (DEFAULTED); a value of another type is INVALID,
     * an option not allowed in this config ILLEGAL_OPTION.
     */
    <T extends Comparable<T>> SetResult tryToSet(IPlayerConfigOptionSpecAPI<T> option, T value);

    enum SetResult {
        SUCCESS,
        DEFAULTED,
        INVALID,
        ILLEGAL_OPTION
    }
}
