/*
 * Builds the `/safespawn` Brigadier command tree and implements the handler behind each of its
 * leaves. The branch builders wire literals and arguments to private handlers. Handlers that write
 * wrap their changes in `ClaimRuleTransaction.execute` (OPAC plus Safe Spawn) or
 * `executeSafeSpawn` (Safe Spawn rules only), then hand the result to `respond`. Read-only
 * handlers query `ServerClaimRules` and the OPAC integration directly and report without a
 * transaction. Across the handlers, failures send a failure message and return 0, while successes
 * return a positive value, usually the change count plus one. The id `main` stands for the main
 * server claims; any other id names an OPAC server subclaim.
 */
package com.fendafen.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.fendafen.integration.FtbIntegration;
import com.fendafen.integration.OpacAdminIntegration;
import com.fendafen.integration.OpacIntegration;
import com.fendafen.integration.OpacPvpIntegration;
import com.fendafen.rules.ClaimBlacklistRules;
import com.fendafen.rules.ClaimRuleTransaction;
import com.fendafen.rules.CommandInputs;
import com.fendafen.rules.ServerClaimRules;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;

/**
 * Static-only holder for the command tree; the private constructor keeps it from being
 * instantiated.
 */
public final class SafeSpawnCommands {
    private SafeSpawnCommands() {
    }

    /**
     * Every path starts at this root, so `canRead` gates the whole tree; child `requires` checks
     * such as `canWrite` add to it rather than replace it. Typing just `/safespawn` prints the
     * status of `main`. The mobspawn and protection branches share one builder, and the boolean
     * picks which rule they change.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("safespawn")
                .requires(PermissionChecker::canRead)
                .executes(context -> status(context.getSource(), "main"))
                .then(helpBranch())
                .then(statusBranch())
                .then(toggle("mobspawn", true))
                .then(toggle("protection", false))
                .then(pvpBranch())
                .then(BlacklistCommands.itemBranch())
                .then(BlacklistCommands.carryOnBranch())
                .then(opacBranch())
                .then(inspectBranch())
                .then(configBranch())
                .then(Commands.literal("undo")
                        .requires(PermissionChecker::canWrite)
                        .executes(context -> undo(context.getSource()))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> helpBranch() {
        return Commands.literal("help").executes(context -> help(context.getSource()));
    }

    /**
     * `status` with no argument reports `main`; `status subclaim <id>` reports the named subclaim
     * through the same handler.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> statusBranch() {
        return Commands.literal("status")
                .executes(context -> status(context.getSource(), "main"))
                .then(Commands.literal("subclaim")
                        .then(existingSubclaim("id")
                                .executes(context -> status(context.getSource(), StringArgumentType.getString(context, "id")))));
    }

    /**
     * `on` and `off` need write permission, while `status` stays open to readers. Under `on` and
     * `off`, a direct execute targets `main`, `subclaim <id>` targets a subclaim, and `for
     * <duration>` makes the change temporary under the `pvp` setting key.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> pvpBranch() {
        return Commands.literal("pvp")
                .requires(PermissionChecker::canRead)
                .then(Commands.literal("on").requires(PermissionChecker::canWrite)
                        .executes(context -> setPvp(context.getSource(), "main", true))
                        .then(pvpSubclaim(true))
                        .then(temporaryFor("main", "pvp", true)))
                .then(Commands.literal("off").requires(PermissionChecker::canWrite)
                        .executes(context -> setPvp(context.getSource(), "main", false))
                        .then(pvpSubclaim(false))
                        .then(temporaryFor("main", "pvp", false)))
                .then(Commands.literal("status")
                        .executes(context -> pvpStatus(context.getSource(), "main"))
                        .then(Commands.literal("subclaim").then(existingSubclaim("id")
                                .executes(context -> pvpStatus(context.getSource(), StringArgumentType.getString(context, "id"))))));
    }

    /**
     * Bakes the on/off value into the node, so `pvp on subclaim spawn` calls `setPvp(source,
     * "spawn", true)`. The nested `for` reads the id from the `id` argument when it runs.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> pvpSubclaim(boolean enabled) {
        return Commands.literal("subclaim").then(existingSubclaim("id")
                .executes(context -> setPvp(context.getSource(), StringArgumentType.getString(context, "id"), enabled))
                .then(temporaryForArgument("id", "pvp", enabled)));
    }

    /**
     * `mobSpawn` is true for the mobspawn branch and false for the protection branch. It is passed
     * through unchanged so `set` knows which `ServerClaimRules` setter to call.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> toggle(String name, boolean mobSpawn) {
        return Commands.literal(name)
                .requires(PermissionChecker::canWrite)
                .then(toggleValue("on", true, mobSpawn))
                .then(toggleValue("off", false, mobSpawn));
    }

    /**
     * `setting` is the key `temporary` matches on, so it must stay `mobSpawnAllowed` or
     * `playerProtection`. Example: `/safespawn mobspawn on subclaim spawn for 30m` reaches
     * `temporary(source, "spawn", "mobSpawnAllowed", true, "30m")`.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> toggleValue(String name, boolean enabled, boolean mobSpawn) {
        String setting = mobSpawn ? "mobSpawnAllowed" : "playerProtection";
        return Commands.literal(name)
                .executes(context -> set(context.getSource(), "main", enabled, mobSpawn))
                .then(temporaryFor("main", setting, enabled))
                .then(Commands.literal("subclaim").then(existingSubclaim("id")
                        .executes(context -> set(context.getSource(), StringArgumentType.getString(context, "id"), enabled, mobSpawn))
                        .then(temporaryForArgument("id", setting, enabled))));
    }

    /**
     * `copy` and `explore` change data and need write permission. `preview` and `diff` only
     * report. Source, left, right and subclaim arguments get subclaim-id suggestions; the copy
     * `target` is a plain word with no suggestions. `diff main <right>` compares the main rules
     * with one subclaim.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> opacBranch() {
        return Commands.literal("opac")
                .then(Commands.literal("copy").requires(PermissionChecker::canWrite)
                        .then(Commands.literal("main").then(Commands.argument("target", StringArgumentType.word())
                                .executes(context -> copyOpac(context.getSource(), "main",
                                        StringArgumentType.getString(context, "target")))))
                        .then(Commands.literal("subclaim").then(existingSubclaim("source")
                                .then(Commands.argument("target", StringArgumentType.word())
                                .executes(context -> copyOpac(context.getSource(),
                                        StringArgumentType.getString(context, "source"),
                                        StringArgumentType.getString(context, "target")))))))
                .then(Commands.literal("explore").requires(PermissionChecker::canWrite)
                        .then(existingSubclaim("subclaim")
                        .executes(context -> exploreOpac(context.getSource(),
                                StringArgumentType.getString(context, "subclaim")))))
                .then(Commands.literal("preview")
                        .then(Commands.literal("copy")
                                .then(Commands.literal("main").then(Commands.argument("target", StringArgumentType.word())
                                        .executes(context -> previewCopy(context.getSource(), "main",
                                                StringArgumentType.getString(context, "target")))))
                                .then(Commands.literal("subclaim").then(existingSubclaim("source")
                                        .then(Commands.argument("target", StringArgumentType.word())
                                        .executes(context -> previewCopy(context.getSource(),
                                                StringArgumentType.getString(context, "source"),
                                                StringArgumentType.getString(context, "target")))))))
                        .then(Commands.literal("explore")
                        .then(existingSubclaim("subclaim")
                        .executes(context -> previewExplore(context.getSource(),
                                StringArgumentType.getString(context, "subclaim"))))))
                .then(Commands.literal("diff")
                        .then(Commands.literal("main").then(existingSubclaim("right")
                                .executes(context -> opacDiff(context.getSource(), "main",
                                        StringArgumentType.getString(context, "right")))))
                        .then(Commands.literal("subclaim").then(existingSubclaim("left")
                                .then(existingSubclaim("right")
                                .executes(context -> opacDiff(context.getSource(),
                                        StringArgumentType.getString(context, "left"),
                                        StringArgumentType.getString(context, "right")))))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> inspectBranch() {
        return Commands.literal("inspect").executes(context -> inspect(context.getSource()));
    }

    /**
     * The rule id is fixed when the tree is built, which suits the `main` paths.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> temporaryFor(String id, String setting, boolean value) {
        return Commands.literal("for").then(Commands.argument("duration", StringArgumentType.word())
                .executes(context -> temporary(context.getSource(), id, setting, value, StringArgumentType.getString(context, "duration"))));
    }

    /**
     * Unlike `temporaryFor`, the rule id is read from the named argument at execution time, so it
     * carries the subclaim the player typed.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> temporaryForArgument(String idArgument, String setting, boolean value) {
        return Commands.literal("for").then(Commands.argument("duration", StringArgumentType.word())
                .executes(context -> temporary(context.getSource(), StringArgumentType.getString(context, idArgument), setting, value,
                        StringArgumentType.getString(context, "duration"))));
    }

    /**
     * `list` and `preview import` stay open to readers, while `export` and `import` need write
     * permission. Import names are suggested from `exports`, which yields an empty set rather than
     * an error when listing fails.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> configBranch() {
        return Commands.literal("config")
                .then(Commands.literal("list").executes(context -> listExports(context.getSource())))
                .then(Commands.literal("export").requires(PermissionChecker::canWrite)
                        .then(Commands.argument("name", StringArgumentType.word())
                        .executes(context -> exportRules(context.getSource(), StringArgumentType.getString(context, "name")))))
                .then(Commands.literal("import").requires(PermissionChecker::canWrite)
                        .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(exports(context.getSource()), builder))
                        .executes(context -> importRules(context.getSource(), StringArgumentType.getString(context, "name")))))
                .then(Commands.literal("preview")
                        .then(Commands.literal("import").then(Commands.argument("name", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(exports(context.getSource()), builder))
                                .executes(context -> previewImport(context.getSource(), StringArgumentType.getString(context, "name"))))));
    }

    /**
     * The OPAC copy runs inside a transaction so it is handled like the other combined writes. An
     * OPAC failure becomes a transaction failure carrying OPAC's message, and a success passes
     * OPAC's change count through to `respond`.
     */
    private static int copyOpac(CommandSourceStack source, String from, String to) {
        ClaimRuleTransaction.Result result = ClaimRuleTransaction.execute(source.getServer(), () -> {
            OpacAdminIntegration.Result opac = OpacAdminIntegration.copyServerConfig(source.getServer(), from, to);
            return opac.success() ? ClaimRuleTransaction.Result.success(opac.changed(), opac.message())
                    : ClaimRuleTransaction.Result.failure(opac.message());
        });
        return respond(source, result);
    }

    /**
     * Runs outside any transaction because it only reports. A success returns `changed + 1`, so a
     * preview with nothing to copy still returns 1; 3 differing entries return 4.
     */
    private static int previewCopy(CommandSourceStack source, String from, String to) {
        OpacAdminIntegration.Result result = OpacAdminIntegration.previewCopy(source.getServer(), from, to);
        if (!result.success()) {
            source.sendFailure(Component.literal(result.message()));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(result.message()), false);
        return result.changed() + 1;
    }

    /**
     * Also reports the Safe Spawn side of `opac explore`, which always sets mob spawning to
     * allowed. The text therefore says `already ON` or shows the `OFF -> ON` change that exploring
     * would make.
     */
    private static int previewExplore(CommandSourceStack source, String id) {
        OpacAdminIntegration.Result result = OpacAdminIntegration.previewExploration(source.getServer(), id);
        if (!result.success()) {
            source.sendFailure(Component.literal(result.message()));
            return 0;
        }
        boolean safeSpawnAlreadyAllows = ServerClaimRules.isMobSpawnAllowed(source.getServer(), id);
        source.sendSuccess(() -> Component.literal(result.message() + " Safe Spawn mob spawning: "
                + (safeSpawnAlreadyAllows ? "already ON" : "OFF -> ON") + ". Nothing was saved."), false);
        return result.changed() + 1;
    }

    /**
     * OPAC goes first; if it fails, the Safe Spawn mob-spawn rule is not touched. On success the
     * count adds one for the mob-spawn write even when spawning was already allowed: 2 OPAC
     * changes are reported as 3, and `respond` returns 4.
     */
    private static int exploreOpac(CommandSourceStack source, String id) {
        ClaimRuleTransaction.Result result = ClaimRuleTransaction.execute(source.getServer(), () -> {
            OpacAdminIntegration.Result opac = OpacAdminIntegration.enableExploration(source.getServer(), id);
            if (!opac.success()) {
                return ClaimRuleTransaction.Result.failure(opac.message());
            }
            ServerClaimRules.setMobSpawnAllowed(source.getServer(), id, true);
            return ClaimRuleTransaction.Result.success(opac.changed() + 1,
                    opac.message() + " Safe Spawn mob blocking is also OFF.");
        });
        return respond(source, result);
    }

    /**
     * OPAC's PvP flag and Safe Spawn protection are written in one transaction, so a failed OPAC
     * write leaves protection unchanged. The change count is fixed at 1.
     */
    private static int setPvp(CommandSourceStack source, String id, boolean enabled) {
        ClaimRuleTransaction.Result result = ClaimRuleTransaction.execute(source.getServer(), () -> {
            OpacPvpIntegration.Result opac = OpacPvpIntegration.setPvpAllowed(source.getServer(), id, enabled);
            if (!opac.success()) {
                return ClaimRuleTransaction.Result.failure(opac.error());
            }
            // Protection is the inverse of PvP: turning PvP on turns protection off, and turning
            // it off turns protection on.
            ServerClaimRules.setPlayerProtectionEnabled(source.getServer(), id, !enabled);
            return ClaimRuleTransaction.Result.success(1, "PvP is now " + (enabled ? "ON" : "OFF") + " for "
                    + label(id) + ". OPAC and Safe Spawn were both updated.");
        });
        return respond(source, result);
    }

    private static int pvpStatus(CommandSourceStack source, String id) {
        // Read first: it restores an expired temporary PvP in OPAC too, so the OPAC value below is
        // current.
        boolean protection = ServerClaimRules.isPlayerProtectionEnabled(source.getServer(), id);
        OpacPvpIntegration.Result opac = OpacPvpIntegration.getPvpAllowed(source.getServer(), id);
        if (!opac.success()) {
            source.sendFailure(Component.literal(opac.error()));
            return 0;
        }
        // Effective PvP is shown as ON only when OPAC allows it and protection is off. For
        // example, OPAC allowing PvP with protection ON prints OFF.
        source.sendSuccess(() -> Component.literal("PvP for " + label(id)
                + ": " + (opac.pvpAllowed() && !protection ? "ON" : "OFF")
                + " (OPAC allows PvP: " + (opac.pvpAllowed() ? "YES" : "NO")
                + ", Safe Spawn protection: " + (protection ? "ON" : "OFF") + ")."), false);
        return 1;
    }

    /**
     * Uses `executeSafeSpawn` because only a Safe Spawn rule changes here; OPAC's PvP flag is left
     * alone even when protection is toggled. The count is always 1, whether or not the value
     * actually differed.
     */
    private static int set(CommandSourceStack source, String id, boolean enabled, boolean mobs) {
        ClaimRuleTransaction.Result result = ClaimRuleTransaction.executeSafeSpawn(source.getServer(), () -> {
            if (mobs) {
                ServerClaimRules.setMobSpawnAllowed(source.getServer(), id, enabled);
            } else {
                ServerClaimRules.setPlayerProtectionEnabled(source.getServer(), id, enabled);
            }
            String feature = mobs ? "Mob spawning" : "Damage/hunger/thirst/temperature protection";
            return ClaimRuleTransaction.Result.success(1,
                    feature + " is now " + (enabled ? "ON" : "OFF") + " for " + label(id) + ".");
        });
        return respond(source, result);
    }

    /**
     * Reads both rules for the id and prints them on one line; nothing is written.
     */
    private static int status(CommandSourceStack source, String id) {
        boolean mobs = ServerClaimRules.isMobSpawnAllowed(source.getServer(), id);
        boolean protection = ServerClaimRules.isPlayerProtectionEnabled(source.getServer(), id);
        source.sendSuccess(() -> Component.literal("Safe Spawn " + label(id) + ": mob spawning "
                + (mobs ? "ON" : "OFF") + ", damage/hunger/thirst/temperature protection "
                + (protection ? "ON" : "OFF") + "."), false);
        return 1;
    }

    /**
     * Read-only comparison. As with the previews, a successful diff returns the difference count
     * plus one.
     */
    private static int opacDiff(CommandSourceStack source, String left, String right) {
        OpacAdminIntegration.Result result = OpacAdminIntegration.diff(source.getServer(), left, right);
        if (!result.success()) {
            source.sendFailure(Component.literal(result.message()));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(result.message()), false);
        return result.changed() + 1;
    }

    /**
     * Any `IllegalArgumentException` that reaches the catch, from parsing, from the limit below,
     * or thrown out of a transaction, becomes a failure message and returns 0. The duration text
     * is echoed back exactly as typed.
     */
    private static int temporary(CommandSourceStack s, String id, String setting, boolean value, String text) {
        try {
            Duration d = CommandInputs.parseDuration(text);
            // `toDays` truncates. A duration of 365 days and 23 hours gives 365 and passes; 366
            // days gives 366 and is rejected.
            if (d.toDays() > 365) {
                throw new IllegalArgumentException("Temporary settings are limited to 365 days.");
            }
            // Any setting key other than `mobSpawnAllowed` or `pvp` gets the label `Protection`.
            String feature;
            if ("mobSpawnAllowed".equals(setting)) {
                feature = "Mob spawning";
            } else if ("pvp".equals(setting)) {
                feature = "PvP";
            } else {
                feature = "Protection";
            }
            ClaimRuleTransaction.Result result;
            // Temporary PvP uses the full transaction because it touches OPAC. `setTemporaryPvp`
            // reports failure by returning a non-null error string rather than by throwing.
            if ("pvp".equals(setting)) {
                result = ClaimRuleTransaction.execute(s.getServer(), () -> {
                    String error = ServerClaimRules.setTemporaryPvp(s.getServer(), id, value, d);
                    if (error != null) {
                        return ClaimRuleTransaction.Result.failure(error);
                    }
                    return ClaimRuleTransaction.Result.success(1, feature + " is temporarily "
                            + (value ? "ON" : "OFF") + " for " + label(id)
                            + " for " + text + "; it will restore automatically.");
                });
            } else {
                // The other two settings only change Safe Spawn rules, so the lighter
                // `executeSafeSpawn` wrapper is used.
                result = ClaimRuleTransaction.executeSafeSpawn(s.getServer(), () -> {
                    ServerClaimRules.setTemporary(s.getServer(), id, setting, value, d);
                    return ClaimRuleTransaction.Result.success(1, feature + " is temporarily "
                            + (value ? "ON" : "OFF") + " for " + label(id) + " for " + text
                            + "; it will restore automatically.");
                });
            }
            return respond(s, result);
        } catch (IllegalArgumentException e) {
            s.sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /**
     * Sends three lines to the caller only, with the broadcast flag set to false, and always
     * returns 1.
     */
    private static int help(CommandSourceStack s) {
        s.sendSuccess(() -> Component.literal("Safe Spawn help: /safespawn status, inspect, mobspawn, protection, pvp, blacklist, carryon, opac, config, undo."), false);
        s.sendSuccess(() -> Component.literal("Examples: /safespawn inspect | /safespawn carryon add main customnpcs:* | /safespawn mobspawn on subclaim <id> for 30m"), false);
        s.sendSuccess(() -> Component.literal("Every write creates an undo point; combined OPAC + Safe Spawn changes roll back together. Run /safespawn undo to restore the latest change."), false);
        return 1;
    }

    /**
     * Needs a player, because it inspects the chunk the player stands in and the item in their
     * main hand. Console or command-block sources get a failure and 0.
     */
    private static int inspect(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal("Run this command as a player to inspect the claim at your position."));
            return 0;
        }
        ChunkPos chunk = player.chunkPosition();
        Optional<OpacIntegration.ClaimInfo> opac = OpacIntegration.getClaimInfo(source.getServer(), player.level().dimension().location(), chunk);
        Optional<FtbIntegration.ClaimInfo> ftb = FtbIntegration.getClaimInfo(player.level().dimension(), chunk);
        String claim = "unclaimed";
        String ruleId = "main";
        // An OPAC claim wins over an FTB claim. Only OPAC supplies a rule id; FTB claims and
        // unclaimed chunks keep the `main` rules.
        if (opac.isPresent()) {
            OpacIntegration.ClaimInfo info = opac.get();
            claim = info.serverClaim() ? "OPAC server claim / " + info.subclaimId() : "OPAC player claim";
            ruleId = info.subclaimId();
        } else if (ftb.isPresent()) {
            claim = ftb.get().serverClaim() ? "FTB server claim" : "FTB player claim";
        }
        ItemStack held = player.getMainHandItem();
        // The item is named by its registry key, and that same string is passed to the blacklist
        // check.
        String item = held.isEmpty() ? "empty hand" : BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
        // The held item counts as blocked if the global list or the list for the resolved rule id
        // blocks it. An empty hand is never checked and is never blocked.
        boolean blocked = !held.isEmpty() && (ClaimBlacklistRules.isItemBlocked(source.getServer(), "global", held, item)
                || ClaimBlacklistRules.isItemBlocked(source.getServer(), ruleId, held, item));
        // `claim` and `ruleId` are reassigned above, so the lambda below cannot capture them.
        // These effectively final copies exist for that capture.
        String id = ruleId;
        String claimText = claim;
        source.sendSuccess(() -> Component.literal("Safe Spawn inspect: " + claimText + " at chunk "
                + chunk.x + "," + chunk.z + "; rule=" + id
                + "; mob spawning=" + (ServerClaimRules.isMobSpawnAllowed(source.getServer(), id) ? "ON" : "OFF")
                + "; protection=" + (ServerClaimRules.isPlayerProtectionEnabled(source.getServer(), id) ? "ON" : "OFF")
                + "; held item=" + item + " (blacklisted=" + (blocked ? "YES" : "NO") + ")"
                + "; temporary mob expiry=" + ServerClaimRules.temporaryStatus(source.getServer(), id, "mobSpawnAllowed")
                + "; temporary protection expiry=" + ServerClaimRules.temporaryStatus(source.getServer(), id, "playerProtection")
                + "; temporary PvP expiry=" + ServerClaimRules.temporaryStatus(source.getServer(), id, "pvp") + "."), false);
        return 1;
    }

    /**
     * Undo is not wrapped in a transaction of its own. A success is sent with the logging flag
     * set, like the other writes, and returns the restored change count plus one.
     */
    private static int undo(CommandSourceStack source) {
        ClaimRuleTransaction.Result result = ClaimRuleTransaction.undo(source.getServer());
        if (!result.success()) {
            source.sendFailure(Component.literal(result.message()));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(result.message()), true);
        return result.changed() + 1;
    }

    /**
     * Only the file name of the returned path is shown to the caller. Both I/O errors and rejected
     * names surface as failure messages.
     */
    private static int exportRules(CommandSourceStack source, String name) {
        try {
            Path path = ServerClaimRules.exportRules(source.getServer(), name);
            source.sendSuccess(() -> Component.literal("Exported Safe Spawn runtime rules to " + path.getFileName() + "."), true);
            return 1;
        } catch (IOException | IllegalArgumentException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Returns the number of exports plus one, so an empty list still returns 1 and prints
     * `(none)`.
     */
    private static int listExports(CommandSourceStack source) {
        Set<String> values = exports(source);
        source.sendSuccess(() -> Component.literal("Safe Spawn exports: " + (values.isEmpty() ? "(none)" : String.join(", ", values))), false);
        return values.size() + 1;
    }

    /**
     * A dry run: it reports how many runtime rule entries would change and returns that number
     * plus one.
     */
    private static int previewImport(CommandSourceStack source, String name) {
        try {
            int changed = ServerClaimRules.previewImport(source.getServer(), name);
            source.sendSuccess(() -> Component.literal("DRY RUN: importing '" + name + "' would change " + changed + " runtime rule entries. Nothing was saved."), false);
            return changed + 1;
        } catch (IOException | IllegalArgumentException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Calls `ServerClaimRules.importRules` directly rather than through a `ClaimRuleTransaction`
     * helper. The success message is logged and returns the change count plus one.
     */
    private static int importRules(CommandSourceStack source, String name) {
        try {
            int changed = ServerClaimRules.importRules(source.getServer(), name);
            source.sendSuccess(() -> Component.literal("Imported '" + name + "' and changed " + changed + " runtime rule entries. Use /safespawn undo to revert."), true);
            return changed + 1;
        } catch (IOException | IllegalArgumentException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Swallows `IOException` and returns an empty set. As a result, `config list` prints `(none)`
     * and import suggestions go empty instead of raising an error.
     */
    private static Set<String> exports(CommandSourceStack source) {
        try {
            return ServerClaimRules.listExports(source.getServer());
        } catch (IOException exception) {
            return Set.of();
        }
    }

    /**
     * Shared ending for the transactional writes. A failure sends the transaction's message and
     * returns 0. A success appends the undo hint, sends it with the logging flag set, and returns
     * `changed + 1`, so a success with 0 changes returns 1.
     */
    private static int respond(CommandSourceStack s, ClaimRuleTransaction.Result result) {
        if (!result.success()) {
            s.sendFailure(Component.literal(result.message()));
            return 0;
        }
        s.sendSuccess(() -> Component.literal(result.message() + " Use /safespawn undo to revert."), true);
        return result.changed() + 1;
    }

    /**
     * The comparison ignores case, so `MAIN` or `Main` is labelled as the main server claims;
     * every other id is shown quoted as an OPAC subclaim.
     */
    private static String label(String id) {
        return "main".equalsIgnoreCase(id) ? "main server claims" : "OPAC subclaim '" + id + "'";
    }

    /**
     * Suggestions come from the server's OPAC subclaim ids, but Brigadier does not limit input to
     * suggested values. Any single word is accepted and passed on to the handlers.
     */
    static RequiredArgumentBuilder<CommandSourceStack, String> existingSubclaim(String name) {
        return Commands.argument(name, StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                        OpacAdminIntegration.getServerSubclaimIds(context.getSource().getServer()), builder));
    }

}
