// Stand-in for FTB Chunks' per-team claim data.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbteams.api.Team;

public final class ChunkTeamData {
    private final Team team;

    ChunkTeamData(Team team) {
        this.team = team;
    }

    public Team getTeam() {
        return team;
    }
}
