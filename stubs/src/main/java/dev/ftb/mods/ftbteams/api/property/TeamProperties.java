// Stand-in for FTB Teams' built-in team properties.
package dev.ftb.mods.ftbteams.api.property;

public final class TeamProperties {
    public static final TeamProperty<String> DISPLAY_NAME = new TeamProperty<>(String.class, "");

    private TeamProperties() {
    }
}
