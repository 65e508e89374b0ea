package com.fendafen.command;

import net.minecraft.commands.CommandSourceStack;

/**
 * The two permission tiers of /safespawn: reading (status, inspect, previews, diffs, lists) needs
 * operator level 2, and every change needs level 3.
 */
public final class PermissionChecker {
    private static final int READ_LEVEL = 2;
    private static final int WRITE_LEVEL = 3;

    private PermissionChecker() {
    }

    public static boolean canRead(CommandSourceStack source) {
        return source.hasPermission(READ_LEVEL);
    }

    public static boolean canWrite(CommandSourceStack source) {
        return source.hasPermission(WRITE_LEVEL);
    }
}
