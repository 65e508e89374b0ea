// Stand-in for Open Parties and Claims' player config manager API.
package xaero.pac.common.server.player.config.api;

import java.util.stream.Stream;

public interface IPlayerConfigManagerAPI {
    /** The config of the server's own claims. */
    IPlayerConfigAPI getServerClaimConfig();

    Stream<IPlayerConfigOptionSpecAPI<?>> getAllOptionsStream();
}
