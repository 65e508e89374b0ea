// Stand-in for FTB Teams' team manager: every team, found by short name.
package dev.ftb.mods.ftbteams.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class TeamManager {
    private final List<Team> teams = new ArrayList<>();

    TeamManager() {
    }

    public Optional<Team> getTeamByName(String shortName) {
        return teams.stream().filter(team -> team.getShortName().equals(shortName)).findFirst();
    }

    public Collection<Team> getTeams() {
        return List.copyOf(teams);
    }

    /** Creates a team, as FTB Teams' party and server-team commands do. */
    public Team createTeam(String displayName, UUID owner, boolean serverTeam) {
        Team team = new Team(this, displayName, owner, serverTeam);
        teams.add(team);
        return team;
    }
}
