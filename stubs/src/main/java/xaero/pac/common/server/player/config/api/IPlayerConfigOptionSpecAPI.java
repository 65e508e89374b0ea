// Stand-in for Open Parties and Claims' config option API.
package xaero.pac.common.server.player.config.api;

public interface IPlayerConfigOptionSpecAPI<T extends Comparable<T>> {
    /** The option's id without the "playerConfig." prefix, for example "claims.protection.playersFromPlayers". */
    String getShortenedId();

    Class<T> getType();

    T getDefaultValue();
}
