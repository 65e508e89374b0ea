// Stand-in for FTB Teams' API entry point.
package dev.ftb.mods.ftbteams.api;

public final class FTBTeamsAPI {
    private static final FTBTeamsAPI API = new FTBTeamsAPI();

    /**
     * Teams outlive each server here, unlike FTB Teams' per-server manager.
     */
    private final TeamManager manager = new TeamManager();

    private FTBTeamsAPI() {
    }

    public static FTBTeamsAPI api() {
        return API;
    }

    public TeamManager getManager() {
        return manager;
    }
}
