/*
 * Serialises claim-rule changes through synchronized static methods, so only one of execute,
 * executeSafeSpawn or undo runs at a time. execute takes an OPAC checkpoint and a Safe Spawn
 * checkpoint, then runs the mutation. If the mutation returns an unsuccessful result or throws an
 * IOException or RuntimeException, execute calls undo to restore both. Failures are returned as
 * Result messages rather than thrown.
 */
package com.fendafen.rules;

import com.fendafen.integration.OpacAdminIntegration;

import java.io.IOException;

import net.minecraft.server.MinecraftServer;

/**
 * Performs server-claim mutations as one rollback transaction.
 *
 * <p>An undo point for OPAC and the mod's own rules is created before the
 * mutation runs, and it is restored automatically if the mutation fails.</p>
 */
public final class ClaimRuleTransaction {
    private ClaimRuleTransaction() {}

    @FunctionalInterface
    public interface Mutation {
        Result apply() throws IOException;
    }

    /**
     * A failure always reports zero changes.
     */
    public record Result(boolean success, int changed, String message) {
        public static Result success(int changed, String message) {
            return new Result(true, changed, message);
        }

        public static Result failure(String message) {
            return new Result(false, 0, message);
        }
    }

    public static synchronized Result execute(MinecraftServer server, Mutation mutation) {
        // If either checkpoint fails, the mutation never runs.
        Result checkpoint = checkpoint(server);
        if (!checkpoint.success()) {
            return checkpoint;
        }

        try {
            Result result = mutation.apply();
            if (result.success()) {
                return result;
            }
            // An unsuccessful result is rolled back just like a thrown exception, and its message
            // is kept as the reason.
            return failedWithRollback(server, result.message());
        } catch (IOException | RuntimeException e) {
            return failedWithRollback(server, rootMessage(e));
        }
    }

    /** Like {@link #execute}, but only checkpoints the Safe Spawn rules and drops any pending OPAC undo. */
    public static synchronized Result executeSafeSpawn(
            MinecraftServer server,
            Mutation mutation
    ) {
        OpacAdminIntegration.clearUndo();
        try {
            // If this checkpoint fails, the mutation is not run.
            ServerClaimRules.checkpointSafeSpawn(server);
        } catch (IOException e) {
            return Result.failure("Could not create the Safe Spawn undo point: "
                    + rootMessage(e));
        }

        try {
            Result result = mutation.apply();
            if (result.success()) {
                return result;
            }
            return failedWithRollback(server, result.message());
        } catch (IOException | RuntimeException e) {
            return failedWithRollback(server, rootMessage(e));
        }
    }

    public static synchronized Result undo(MinecraftServer server) {
        StringBuilder problems = new StringBuilder();
        boolean restoredRules = false;

        try {
            // Both restorations are attempted even when the first fails, and their problems are
            // joined into one message.
            restoredRules = ServerClaimRules.undoSafeSpawn(server);
        } catch (IOException e) {
            append(problems, "Safe Spawn undo failed: " + rootMessage(e));
        }

        OpacAdminIntegration.Result opac = OpacAdminIntegration.undo(server);
        if (!opac.success()) {
            append(problems, opac.message());
        }

        if (problems.length() > 0) {
            return Result.failure(problems.toString());
        }
        // Reports failure when neither side restored anything.
        if (!restoredRules && opac.changed() == 0) {
            return Result.failure("There is no Safe Spawn or OPAC change to undo.");
        }
        // The count adds one for the Safe Spawn rules, so 3 OPAC changes plus restored rules gives
        // 4.
        return Result.success(
                opac.changed() + (restoredRules ? 1 : 0),
                "Restored the Safe Spawn runtime rules. " + opac.message()
        );
    }

    private static Result checkpoint(MinecraftServer server) {
        // The OPAC checkpoint comes first; if it fails, no Safe Spawn checkpoint is taken.
        OpacAdminIntegration.Result opac = OpacAdminIntegration.checkpoint(server);
        if (!opac.success()) {
            return Result.failure(opac.message());
        }
        try {
            ServerClaimRules.checkpointSafeSpawn(server);
            return Result.success(0, "Created a Safe Spawn and OPAC undo point.");
        } catch (IOException e) {
            return Result.failure("Could not create the Safe Spawn undo point: " + rootMessage(e));
        }
    }

    private static Result failedWithRollback(MinecraftServer server, String failure) {
        // When rollback also fails, both messages are joined, for example "X Automatic rollback
        // was incomplete: Safe Spawn undo failed: Y".
        Result rollback = undo(server);
        if (rollback.success()) {
            return Result.failure(failure + " No changes were kept.");
        }
        return Result.failure(failure + " Automatic rollback was incomplete: "
                + rollback.message());
    }

    private static void append(StringBuilder output, String message) {
        if (output.length() > 0) {
            output.append(' ');
        }
        output.append(message);
    }

    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        // Walks to the innermost cause so wrapped errors report their underlying message; a null
        // message falls back to the class name, such as "NullPointerException".
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null
                ? current.getClass().getSimpleName()
                : current.getMessage();
    }
}
