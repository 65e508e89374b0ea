// Stand-in for FTB Teams' team property: an id, a value type and a default.
package dev.ftb.mods.ftbteams.api.property;

public record TeamProperty<T>(String id, Class<T> type, T defaultValue) {
}
