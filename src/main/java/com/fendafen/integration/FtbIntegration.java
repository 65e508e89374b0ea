/*
 * Reads FTB Chunks claim ownership and FTB Teams team data through reflection, without referencing
 * either mod's classes directly. Each public query first calls initialize(), which binds the
 * needed API methods, a constructor and the DISPLAY_NAME property into static fields.
 * refreshServerTeam() matches the configured server team name to a team and caches its UUID.
 * getClaimInfo, isFtbServerTeamClaim and isFtbPlayerTeamClaim then compare each claim's owning
 * team against that cached id. Until a refresh succeeds, no claim counts as a server claim, and
 * every valid claim counts as a player claim when player claims are enabled.
 */
package com.fendafen.integration;

import com.fendafen.config.FendaFenConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FtbIntegration {
    private static final Logger LOGGER = LoggerFactory.getLogger(FtbIntegration.class);

    /**
     * UUID of the team matched from config by refreshServerTeam. It is null while unresolved; then
     * server-claim checks return false and isFtbPlayerTeamClaim treats every valid claim as a
     * player claim.
     */
    @Nullable
    private static UUID cachedServerTeamId;
    /**
     * Bindings filled by initialize(). All of them are assigned together, only after every lookup
     * has succeeded. So non-null ftbTeamsApiMethod and ftbChunksApiMethod imply the rest are set.
     */
    @Nullable private static Method ftbTeamsApiMethod;
    @Nullable private static Method getTeamManager;
    @Nullable private static Method getTeamByName;
    @Nullable private static Method getTeams;
    @Nullable private static Method teamGetId;
    @Nullable private static Method teamIsServerTeam;
    @Nullable private static Method teamIsValid;
    @Nullable private static Method teamGetShortName;
    @Nullable private static Method teamGetProperty;
    /**
     * The TeamProperties.DISPLAY_NAME constant, passed to Team.getProperty to read a team's
     * display name.
     */
    @Nullable private static Object displayNameProperty;

    @Nullable private static Method ftbChunksApiMethod;
    @Nullable private static Method getClaimedChunk;
    @Nullable private static Method claimedChunkGetTeamData;
    @Nullable private static Method chunkTeamDataGetTeam;
    @Nullable private static Constructor<?> chunkDimPosConstructor;

    private FtbIntegration() {
    }

    /**
     * Ownership details of a claimed chunk: whether the claiming team is the configured server team,
     * and the claiming team's owner.
     */
    public record ClaimInfo(boolean serverClaim, UUID ownerId) {
    }

    /**
     * Returns empty when FTB is not bound, the chunk is unclaimed, the claiming team is invalid,
     * or reflection fails. Otherwise serverClaim is true only when the team id equals
     * cachedServerTeamId. Unlike isFtbServerTeamClaim, this ignores the enableFtbChunksClaims and
     * requireServerTeamType settings.
     */
    public static Optional<ClaimInfo> getClaimInfo(ResourceKey<Level> dimension, ChunkPos chunkPos) {
        if (!initialize()) {
            return Optional.empty();
        }

        try {
            Object chunksApi = ftbChunksApiMethod.invoke(null);
            // getManager is looked up on the runtime class of the chunks API object on every call,
            // rather than being cached with the other bindings.
            Object manager = chunksApi.getClass().getMethod("getManager").invoke(chunksApi);

            // The position is built from the dimension key and the chunk coordinates, for example
            // chunk (3, -2) gives new ChunkDimPos(dimension, 3, -2). This matches the
            // (ResourceKey, int, int) constructor bound in initialize().
            Object position = chunkDimPosConstructor.newInstance(dimension, chunkPos.x, chunkPos.z);
            Object claimedChunk = getClaimedChunk.invoke(manager, position);
            if (claimedChunk == null) {
                return Optional.empty();
            }

            Object teamData = claimedChunkGetTeamData.invoke(claimedChunk);
            Object team = chunkTeamDataGetTeam.invoke(teamData);
            if (!(boolean) teamIsValid.invoke(team)) {
                return Optional.empty();
            }

            UUID teamId = (UUID) teamGetId.invoke(team);
            // getOwner is resolved on the team's runtime class on each call. If the method is
            // missing, the exception lands in the catch and the result is empty.
            UUID ownerId = (UUID) team.getClass().getMethod("getOwner").invoke(team);
            return Optional.of(new ClaimInfo(
                    cachedServerTeamId != null && cachedServerTeamId.equals(teamId),
                    ownerId));
        } catch (ReflectiveOperationException error) {
            LOGGER.error("[ftb] Failed to resolve claim details at {} {}", dimension.location(), chunkPos, error);
            return Optional.empty();
        }
    }

    /**
     * Unlike the query methods, this never triggers binding. It stays false until some other call
     * has run initialize() successfully, even when both mods are loaded.
     */
    public static boolean isAvailable() {
        return ModList.get().isLoaded("ftbteams")
                && ModList.get().isLoaded("ftbchunks")
                && ftbTeamsApiMethod != null
                && ftbChunksApiMethod != null;
    }

    public static void logAvailability() {
        if (initialize()) {
            LOGGER.info("[ftb] FTB Teams + FTB Chunks integration enabled.");
            return;
        }

        // Reached only after initialize() failed. The warning branch runs only when neither mod is
        // loaded. If just one mod is loaded, or both are loaded but binding threw, the error
        // branch runs.
        if (!ModList.get().isLoaded("ftbteams") && !ModList.get().isLoaded("ftbchunks")) {
            LOGGER.warn("[ftb] FTB Teams or FTB Chunks not found; FTB chunk checks disabled.");
        } else {
            LOGGER.error("[ftb] FTB mods are partially loaded but API reflection failed.");
        }
    }

    public static void refreshServerTeam(MinecraftServer server) {
        // Cleared first, so a failed or disabled lookup leaves no team from an earlier refresh
        // behind.
        cachedServerTeamId = null;
        if (!initialize()) {
            return;
        }

        String configuredName = FendaFenConfig.INSTANCE.serverTeamName.get();
        if (configuredName == null || configuredName.isBlank()) {
            LOGGER.warn("[ftb] serverTeamName is empty; FTB server team matching disabled.");
            return;
        }

        boolean requireServerTeam = FendaFenConfig.INSTANCE.requireServerTeamType.get();
        // The configured name is trimmed before matching. With requireServerTeamType on, only
        // teams that FTB flags as server teams can match.
        Optional<UUID> resolved = resolveTeam(configuredName.trim(), requireServerTeam);
        if (resolved.isEmpty()) {
            LOGGER.warn("[ftb] No FTB team matched serverTeamName='{}'. Create a server team or adjust config.", configuredName);
            return;
        }

        cachedServerTeamId = resolved.get();
        LOGGER.info("[ftb] Resolved server team '{}' (id={}).", configuredName, cachedServerTeamId);
    }

    public static boolean isFtbServerTeamClaim(ResourceKey<Level> dimension, ChunkPos chunkPos) {
        if (!initialize()) {
            return false;
        }
        if (!FendaFenConfig.INSTANCE.enableFtbChunksClaims.get()) {
            return false;
        }
        // Read once into a local variable, so the null check and the later comparison use the same
        // value even if refreshServerTeam clears the field in between.
        UUID serverTeamId = cachedServerTeamId;
        if (serverTeamId == null) {
            return false;
        }

        try {
            Object chunksApi = ftbChunksApiMethod.invoke(null);
            Object manager = chunksApi.getClass().getMethod("getManager").invoke(chunksApi);
            Object chunkDimPos = chunkDimPosConstructor.newInstance(dimension, chunkPos.x, chunkPos.z);
            Object claimedChunk = getClaimedChunk.invoke(manager, chunkDimPos);
            if (claimedChunk == null) {
                return false;
            }

            Object teamData = claimedChunkGetTeamData.invoke(claimedChunk);
            Object owner = chunkTeamDataGetTeam.invoke(teamData);
            if (!(boolean) teamIsValid.invoke(owner)) {
                return false;
            }

            // With requireServerTeamType on, the owning team must also be flagged as a server
            // team, even when its id equals the cached one.
            if (FendaFenConfig.INSTANCE.requireServerTeamType.get() && !(boolean) teamIsServerTeam.invoke(owner)) {
                return false;
            }

            UUID ownerId = (UUID) teamGetId.invoke(owner);
            return serverTeamId.equals(ownerId);
        } catch (ReflectiveOperationException error) {
            LOGGER.error("[ftb] Failed to check FTB claim at {} {}", dimension.location(), chunkPos, error);
            return false;
        }
    }

    /**
     * Any valid claim whose team is not the cached server team counts as a player claim; with no
     * server team resolved, every valid claim qualifies. Only enableFtbPlayerClaims gates this
     * method, not enableFtbChunksClaims.
     */
    public static boolean isFtbPlayerTeamClaim(ResourceKey<Level> dimension, ChunkPos chunkPos) {
        if (!initialize()) {
            return false;
        }
        if (!FendaFenConfig.INSTANCE.enableFtbPlayerClaims.get()) {
            return false;
        }

        try {
            Object chunksApi = ftbChunksApiMethod.invoke(null);
            Object manager = chunksApi.getClass().getMethod("getManager").invoke(chunksApi);
            Object chunkDimPos = chunkDimPosConstructor.newInstance(dimension, chunkPos.x, chunkPos.z);
            Object claimedChunk = getClaimedChunk.invoke(manager, chunkDimPos);
            if (claimedChunk == null) {
                return false;
            }

            Object teamData = claimedChunkGetTeamData.invoke(claimedChunk);
            Object owner = chunkTeamDataGetTeam.invoke(teamData);
            if (!(boolean) teamIsValid.invoke(owner)) {
                return false;
            }

            UUID ownerId = (UUID) teamGetId.invoke(owner);
            UUID serverTeamId = cachedServerTeamId;
            return serverTeamId == null || !serverTeamId.equals(ownerId);
        } catch (ReflectiveOperationException error) {
            LOGGER.error("[ftb] Failed to check FTB player claim at {} {}", dimension.location(), chunkPos, error);
            return false;
        }
    }

    /**
     * Synchronized so that concurrent first calls bind the fields only once. After a success, the
     * early return makes later calls cheap. After a failure nothing is recorded, so every later
     * call repeats the whole lookup.
     */
    private static synchronized boolean initialize() {
        if (ftbTeamsApiMethod != null && ftbChunksApiMethod != null) {
            return true;
        }

        if (!ModList.get().isLoaded("ftbteams") || !ModList.get().isLoaded("ftbchunks")) {
            return false;
        }

        try {
            Class<?> ftbTeamsApiClass = Class.forName("dev.ftb.mods.ftbteams.api.FTBTeamsAPI");
            Class<?> teamClass = Class.forName("dev.ftb.mods.ftbteams.api.Team");
            Class<?> teamManagerClass = Class.forName("dev.ftb.mods.ftbteams.api.TeamManager");
            Class<?> teamPropertiesClass = Class.forName("dev.ftb.mods.ftbteams.api.property.TeamProperties");

            Method resolvedFtbTeamsApiMethod = ftbTeamsApiClass.getMethod("api");
            // Calling api() here means FTB Teams must already return its API at bind time.
            // getManager is then taken from the runtime class of the returned object.
            Object teamsApi = resolvedFtbTeamsApiMethod.invoke(null);
            Method resolvedGetTeamManager = teamsApi.getClass().getMethod("getManager");
            Method resolvedGetTeamByName = teamManagerClass.getMethod("getTeamByName", String.class);
            Method resolvedGetTeams = teamManagerClass.getMethod("getTeams");
            Method resolvedTeamGetId = teamClass.getMethod("getId");
            Method resolvedTeamIsServerTeam = teamClass.getMethod("isServerTeam");
            Method resolvedTeamIsValid = teamClass.getMethod("isValid");
            Method resolvedTeamGetShortName = teamClass.getMethod("getShortName");
            Method resolvedTeamGetProperty = teamClass.getMethod("getProperty",
                    Class.forName("dev.ftb.mods.ftbteams.api.property.TeamProperty"));
            Object resolvedDisplayNameProperty = teamPropertiesClass.getField("DISPLAY_NAME").get(null);

            Class<?> ftbChunksApiClass = Class.forName("dev.ftb.mods.ftbchunks.api.FTBChunksAPI");
            Method resolvedFtbChunksApiMethod = ftbChunksApiClass.getMethod("api");
            Class<?> claimedChunkManagerClass = Class.forName("dev.ftb.mods.ftbchunks.api.ClaimedChunkManager");
            Class<?> claimedChunkClass = Class.forName("dev.ftb.mods.ftbchunks.api.ClaimedChunk");
            Class<?> chunkTeamDataClass = Class.forName("dev.ftb.mods.ftbchunks.api.ChunkTeamData");
            Class<?> chunkDimPosClass = Class.forName("dev.ftb.mods.ftblibrary.math.ChunkDimPos");

            Method resolvedGetClaimedChunk = claimedChunkManagerClass.getMethod("getChunk", chunkDimPosClass);
            Method resolvedClaimedChunkGetTeamData = claimedChunkClass.getMethod("getTeamData");
            Method resolvedChunkTeamDataGetTeam = chunkTeamDataClass.getMethod("getTeam");
            Constructor<?> resolvedChunkDimPosConstructor = chunkDimPosClass
                    .getConstructor(ResourceKey.class, int.class, int.class);

            // Reached only after every lookup above has succeeded, so an exception leaves all
            // fields null and the next call starts over.
            ftbTeamsApiMethod = resolvedFtbTeamsApiMethod;
            getTeamManager = resolvedGetTeamManager;
            getTeamByName = resolvedGetTeamByName;
            getTeams = resolvedGetTeams;
            teamGetId = resolvedTeamGetId;
            teamIsServerTeam = resolvedTeamIsServerTeam;
            teamIsValid = resolvedTeamIsValid;
            teamGetShortName = resolvedTeamGetShortName;
            teamGetProperty = resolvedTeamGetProperty;
            displayNameProperty = resolvedDisplayNameProperty;

            ftbChunksApiMethod = resolvedFtbChunksApiMethod;
            getClaimedChunk = resolvedGetClaimedChunk;
            claimedChunkGetTeamData = resolvedClaimedChunkGetTeamData;
            chunkTeamDataGetTeam = resolvedChunkTeamDataGetTeam;
            chunkDimPosConstructor = resolvedChunkDimPosConstructor;
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            LOGGER.error("Failed to initialize FTB reflection bindings", error);
            return false;
        }
    }

    /**
     * Tries FTB's own name lookup first, then scans every valid team, comparing display names and
     * short names without regard to case. Returns empty when nothing matches or reflection throws,
     * logging the latter.
     */
    private static Optional<UUID> resolveTeam(String configuredName, boolean requireServerTeam) {
        try {
            Object teamsApi = ftbTeamsApiMethod.invoke(null);
            Object manager = getTeamManager.invoke(teamsApi);

            Object byShortName = getTeamByName.invoke(manager, configuredName);
            // getTeamByName yields an Optional. If a team is found but fails matchesTeam, for
            // example because it is not a server team while one is required, the method falls
            // through to the full scan.
            if (byShortName instanceof Optional<?> optional && optional.isPresent()) {
                Object team = optional.get();
                if (matchesTeam(team, configuredName, requireServerTeam)) {
                    return Optional.of((UUID) teamGetId.invoke(team));
                }
            }

            // The scan returns the first matching valid team in the order getTeams yields them.
            // For example, the name "Spawn" matches a team whose display name is "SPAWN".
            String lower = configuredName.toLowerCase(Locale.ROOT);
            for (Object team : (Collection<?>) getTeams.invoke(manager)) {
                if (!(boolean) teamIsValid.invoke(team)) {
                    continue;
                }
                if (matchesTeam(team, lower, requireServerTeam)) {
                    return Optional.of((UUID) teamGetId.invoke(team));
                }
            }
        } catch (ReflectiveOperationException error) {
            LOGGER.error("[ftb] Failed to resolve server team '{}'", configuredName, error);
        }

        return Optional.empty();
    }

    /**
     * The server-team requirement is checked first, then the display name, then the short name,
     * each compared with equalsIgnoreCase. A null name never matches.
     */
    private static boolean matchesTeam(Object team, String configuredName, boolean requireServerTeam)
            throws ReflectiveOperationException {
        if (requireServerTeam && !(boolean) teamIsServerTeam.invoke(team)) {
            return false;
        }

        String displayName = (String) teamGetProperty.invoke(team, displayNameProperty);
        if (displayName != null && displayName.equalsIgnoreCase(configuredName)) {
            return true;
        }

        String shortName = (String) teamGetShortName.invoke(team);
        return shortName != null && shortName.equalsIgnoreCase(configuredName);
    }
}
