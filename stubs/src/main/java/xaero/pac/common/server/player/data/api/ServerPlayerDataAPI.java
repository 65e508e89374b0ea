// Stand-in for Open Parties and Claims' per-player server data: whether the player is in claims admin mode.
package xaero.pac.common.server.player.data.api;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;

public class ServerPlayerDataAPI {
    private static final Map<ServerPlayer, ServerPlayerDataAPI> BY_PLAYER = new WeakHashMap<>();

    private boolean claimsAdminMode;

    public static synchronized ServerPlayerDataAPI from(ServerPlayer player) {
        return BY_PLAYER.computeIfAbsent(player, key -> new ServerPlayerDataAPI());
    }

    public boolean isClaimsAdminMode() {
        return claimsAdminMode;
    }

    /** Switches admin mode, as an operator's admin-mode command does. */
    public void setClaimsAdminMode(boolean claimsAdminMode) {
        this.claimsAdminMode = claimsAdminMode;
    }
}
