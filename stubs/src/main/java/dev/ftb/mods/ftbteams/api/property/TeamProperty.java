// Stand-in for FTB Teams' team property: a value type and a default.
package dev.ftb.mods.ftbteams.api.property;

public record TeamProperty<T>(Class<T> type, T defaultValue) {
}
