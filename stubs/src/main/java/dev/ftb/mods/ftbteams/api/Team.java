// Stand-in for FTB Teams' team: its id, owner, names and kind. Its short name is the display name
// in lower case, with anything but letters, digits and '_' turned into '_'.
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftbteams.api.property.TeamProperties;
import dev.ftb.mods.ftbteams.api.property.TeamProperty;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class Team {
    private final TeamManager manager;
    private final UUID id = UUID.randomUUID();
    private final UUID owner;
    private final String shortName;
    private final boolean serverTeam;
    private final Map<TeamProperty<?>, Object> properties = new HashMap<>();

    Team(TeamManager manager, String displayName, UUID owner, boolean serverTeam) {
        this.manager = manager;
        this.owner = owner;
        this.shortName = displayName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        this.serverTeam = serverTeam;
        properties.put(TeamProperties.DISPLAY_NAME, displayName);
    }

    public UUID getId() {
        return id;
    }

    public UUID getOwner() {
        return owner;
    }

    public boolean isServerTeam() {
        return serverTeam;
    }

    /** A team is valid while its manager still holds it. */
    public boolean isValid() {
        return manager.getTeams().contains(this);
    }

    public String getShortName() {
        return shortName;
    }

    public <T> T getProperty(TeamProperty<T> property) {
        return property.type().cast(properties.getOrDefault(property, property.defaultValue()));
    }
}
