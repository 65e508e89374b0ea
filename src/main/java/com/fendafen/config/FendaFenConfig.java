/*
 * Defines every server-side setting of the mod on one NeoForge ModConfigSpec builder and then
 * builds the finished spec from that same builder. The fields are live value handles, so a caller
 * reads the current value through one of them each time instead of copying it. The settings cover
 * a master switch, the item and Carry On blacklist options, hostile spawn rules for server claims
 * and for player claims, and the switches and team name that decide which OPAC and FTB claims
 * count as zones.
 */
package com.fendafen.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The SERVER config, registered by FendaFenMod. Values are read through {@link #INSTANCE} whenever
 * they are needed, so a changed value takes effect at once.
 */
public final class FendaFenConfig {
    /**
     * Shared by the constructor and SPEC, so it has to be created before either of them.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    /**
     * Static fields are set in the order they are written, so INSTANCE must come before SPEC. Its
     * constructor adds every value to BUILDER, and building the spec first would give a spec that
     * holds none of them.
     */
    public static final FendaFenConfig INSTANCE = new FendaFenConfig(BUILDER);
    /**
     * The spec handed to the mod loader; it holds exactly the values that INSTANCE's constructor
     * defined.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    public final ModConfigSpec.BooleanValue enabled;
    public final ModConfigSpec.BooleanValue itemBlacklistEnabled;
    public final ModConfigSpec.BooleanValue playerClaimOwnerBypass;
    public final ModConfigSpec.BooleanValue removeExistingHostileMobs;
    /**
     * The spec keeps this between 0 and 3600, so passes are at most an hour apart. ClaimEventsTest
     * sets it to 1 and expects a pass about every 20 ticks.
     */
    public final ModConfigSpec.IntValue cleanupIntervalSeconds;
    public final ModConfigSpec.BooleanValue logBlockedSpawns;
    public final ModConfigSpec.BooleanValue blockNaturalHostileSpawn;
    public final ModConfigSpec.BooleanValue blockSpawnerHostileSpawn;
    public final ModConfigSpec.BooleanValue enablePlayerClaimSpawnBlocking;
    public final ModConfigSpec.BooleanValue blockNaturalHostileSpawnInPlayerClaims;
    public final ModConfigSpec.BooleanValue blockSpawnerHostileSpawnInPlayerClaims;
    /**
     * Set in ClaimEventsTest to " Spawner ", which still exempts SPAWNER spawns, so entries are
     * trimmed before they are compared.
     */
    public final ModConfigSpec.ConfigValue<List<? extends String>> allowedSpawnTypesInPlayerClaims;
    public final ModConfigSpec.BooleanValue enableOpacServerClaims;
    public final ModConfigSpec.BooleanValue enableOpacPlayerClaims;
    /**
     * With this set to only "lobby", a server sub-config named "spawn" stops being a zone. " SPAWN
     * " matches it again, so entries are trimmed and compared ignoring case.
     */
    public final ModConfigSpec.ConfigValue<List<? extends String>> opacSubConfigAllowlist;
    public final ModConfigSpec.ConfigValue<String> serverTeamName;
    public final ModConfigSpec.BooleanValue requireServerTeamType;
    public final ModConfigSpec.BooleanValue enableFtbChunksClaims;
    public final ModConfigSpec.BooleanValue enableFtbPlayerClaims;

    private FendaFenConfig(ModConfigSpec.Builder builder) {
        enabled = builder.comment("Master switch: when off, Safe Spawn blocks, removes and protects nothing.")
                .define("enabled", true);
        itemBlacklistEnabled = builder.comment("Cancel right-clicks made with blacklisted items inside claims.")
                .define("itemBlacklistEnabled", true);
        playerClaimOwnerBypass = builder.comment("The owner of a player claim, and players with OPAC access to it, ignore the item and Carry On blacklists there.")
                .define("playerClaimOwnerBypass", true);
        removeExistingHostileMobs = builder.comment("Remove hostile mobs that join, or stand in, a server claim where mob spawning is off.")
                .define("removeExistingHostileMobs", true);
        cleanupIntervalSeconds = builder.comment("Seconds between passes that remove hostile mobs standing in server claims; 0 turns the passes off.")
                .defineInRange("cleanupIntervalSeconds", 30, 0, 3600);
        logBlockedSpawns = builder.comment("Log every blocked spawn and removed hostile mob.")
                .define("logBlockedSpawns", false);
        blockNaturalHostileSpawn = builder.comment("In server claims, block natural-like hostile spawns (natural, chunk generation, structure, patrol, reinforcement, jockey, event).")
                .define("blockNaturalHostileSpawn", true);
        blockSpawnerHostileSpawn = builder.comment("In server claims, block hostile spawns from spawners.")
                .define("blockSpawnerHostileSpawn", true);
        // The two switches below take effect only while this is on. By default natural-like spawns
        // are blocked in player claims and spawner spawns are not.
        enablePlayerClaimSpawnBlocking = builder.comment("Also block hostile spawns in player claims (OPAC or FTB).")
                .define("enablePlayerClaimSpawnBlocking", false);
        blockNaturalHostileSpawnInPlayerClaims = builder.comment("In player claims, block natural-like hostile spawns.")
                .define("blockNaturalHostileSpawnInPlayerClaims", true);
        blockSpawnerHostileSpawnInPlayerClaims = builder.comment("In player claims, block hostile spawns from spawners.")
                .define("blockSpawnerHostileSpawnInPlayerClaims", false);
        allowedSpawnTypesInPlayerClaims = builder.comment("Spawn types never blocked in player claims, such as \"spawner\" or \"patrol\" (any case).")
                .defineListAllowEmpty("allowedSpawnTypesInPlayerClaims", List.of(), () -> "", value -> value instanceof String);
        enableOpacServerClaims = builder.comment("Treat Open Parties and Claims server claims as Safe Spawn zones.")
                .define("enableOpacServerClaims", true);
        enableOpacPlayerClaims = builder.comment("Treat Open Parties and Claims player claims as player-claim zones.")
                .define("enableOpacPlayerClaims", true);
        opacSubConfigAllowlist = builder.comment("OPAC server sub-config ids that count as Safe Spawn zones (any case); empty means all.")
                .defineListAllowEmpty("opacSubConfigAllowlist", List.of(), () -> "", value -> value instanceof String);
        // FtbClaimsTest posts a ServerStartedEvent after changing this before it checks the
        // result, because the team is looked up by name at server start.
        serverTeamName = builder.comment("Display or short name (any case) of the FTB Teams team whose FTB Chunks claims are server claims; blank turns this off.")
                .define("serverTeamName", "Server");
        // With this on, a team created as a non-server party is not taken as the server team even
        // when its name matches.
        requireServerTeamType = builder.comment("Only accept an FTB server team (not a player party) as the server team.")
                .define("requireServerTeamType", true);
        enableFtbChunksClaims = builder.comment("Treat the server team's FTB Chunks claims as Safe Spawn zones.")
                .define("enableFtbChunksClaims", true);
        enableFtbPlayerClaims = builder.comment("Treat other teams' FTB Chunks claims as player-claim zones.")
                .define("enableFtbPlayerClaims", true);
    }
}
