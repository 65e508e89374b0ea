/*
 * Normalises and checks command arguments: blacklist entries, carry-on entity entries, durations
 * and export names. The two entry normalisers return an empty string for invalid input, while the
 * duration and export-name checks throw IllegalArgumentException with a message meant for the
 * user.
 */
package com.fendafen.rules;

import java.time.Duration;
import java.util.Locale;

/**
 * Validation and parsing for values supplied to server-claim commands.
 */
public final class CommandInputs {
    /**
     * A special entry that isItemBlocked matches against any item path equal to "bucket" or ending
     * in "_bucket", not as a literal id.
     */
    public static final String ALL_BUCKETS = "*:*_bucket";

    private CommandInputs() {}

    public static String normalizeBlacklistEntry(String input) {
        if (input == null) {
            return "";
        }
        String value = input.trim().toLowerCase(Locale.ROOT);
        // "bucket" and "buckets" are aliases for the wildcard, so a namespace-less "bucket" never
        // reaches the id check.
        if (value.equals("bucket")
                || value.equals("buckets")
                || value.equals(ALL_BUCKETS)) {
            return ALL_BUCKETS;
        }
        boolean tag = value.startsWith("#");
        String id = tag ? value.substring(1) : value;
        // Requires namespace:path after lower-casing, so "#Minecraft:Logs" becomes
        // "#minecraft:logs" and "stone" becomes "".
        if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            return "";
        }
        return tag ? "#" + id : id;
    }

    /**
     * Carry-on blocks may target one entity type or every entity below a
     * namespace.
     */
    public static String normalizeEntityEntry(String input) {
        if (input == null) {
            return "";
        }
        String value = input.trim().toLowerCase(Locale.ROOT);
        // The wildcard is allowed only as the whole path, so "minecraft:*" is accepted and "*:pig"
        // is rejected.
        return value.matches("[a-z0-9_.-]+:(?:[a-z0-9_./-]+|\\*)")
                ? value
                : "";
    }

    public static Duration parseDuration(String input) {
        if (input == null) {
            throw new IllegalArgumentException("Duration is required.");
        }
        String value = input.trim().toLowerCase(Locale.ROOT);
        // The first digit must be 1-9 and exactly one unit letter must follow, so "0s" and "05m"
        // are rejected while "90m" gives 90 minutes.
        if (!value.matches("[1-9][0-9]*[smhd]")) {
            throw new IllegalArgumentException("Use a duration such as 30s, 10m, 2h, or 1d.");
        }
        long amount = Long.parseLong(value.substring(0, value.length() - 1));
        return switch (value.charAt(value.length() - 1)) {
            case 's' -> Duration.ofSeconds(amount);
            case 'm' -> Duration.ofMinutes(amount);
            case 'h' -> Duration.ofHours(amount);
            case 'd' -> Duration.ofDays(amount);
            // The regex already limits the suffix to s, m, h or d.
            default -> throw new IllegalArgumentException("Unsupported duration.");
        };
    }

    public static String validateExportName(String input) {
        String value = input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
        // Checked after trimming and lower-casing, so " My-Save " becomes "my-save".
        if (!value.matches("[a-z0-9_-]{1,32}")) {
            throw new IllegalArgumentException(
                    "Export names must be 1-32 characters using letters, numbers, '-' or '_'.");
        }
        return value;
    }
}
