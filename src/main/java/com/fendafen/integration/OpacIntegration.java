/*
 * Finds the Open Parties and Claims claim at a chunk through reflection and reports whether it is
 * server-owned or player-owned, which sub-config it uses, whether that sub-config is on the
 * configured allowlist, and whether a player may access it. Each chunk query first calls
 * initialize, which resolves the API methods and the server-claim UUID once into static fields.
 * The query then walks from the server API to the claims manager to the claim at the chunk, and
 * from there to its owner id. A claim counts as server-owned exactly when its owner equals that
 * UUID. Sub-config indexes are turned into ids by resolveSubConfigId. Reflective failures in the
 * chunk queries are logged and become false or an empty Optional instead of propagating.
 */
package com.fendafen.integration;

import com.fendafen.config.FendaFenConfig;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OpacIntegration {
    private static final Logger LOGGER = LoggerFactory.getLogger(OpacIntegration.class);
    private static final String MOD_ID = "openpartiesandclaims";

    /**
     * Reflected API handles that only initialize assigns; a non-null getOpenPacServerApi is the
     * marker that all of them resolved.
     */
    private static @Nullable Method getOpenPacServerApi;
    private static @Nullable Method getServerClaimsManager;
    private static @Nullable Method getClaimAtChunk;
    private static @Nullable Method getClaimPlayerId;
    private static @Nullable Method getClaimSubConfigIndex;
    private static @Nullable Method getPlayerConfigs;
    private static @Nullable Method getServerClaimConfig;
    private static @Nullable Method getEffectiveSubConfig;
    private static @Nullable Method getSubId;
    /**
     * Owner UUID that OPAC puts on server claims, read from the static
     * PlayerConfig.SERVER_CLAIM_UUID field; null until initialize succeeds.
     */
    private static @Nullable UUID serverClaimUuid;

    private OpacIntegration() {

    }

    /**
     * Resolves its classes on every call and does not depend on initialize, so it works even when
     * the other bindings failed; any lookup or linkage failure, or a null player-data object,
     * yields false without logging.
     */
    public static boolean isAdminMode(final ServerPlayer player) {
        try {
            final Class<?> api = Class.forName("xaero.pac.common.server.player.data.api.ServerPlayerDataAPI");
            final Object data = api.getMethod("from", ServerPlayer.class).invoke(null, player);
            return data != null && Boolean.TRUE.equals(api.getMethod("isClaimsAdminMode").invoke(data));
        } catch (final ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }


    /**
     * True only for a player-owned claim where OPAC's chunk protection grants the player's UUID
     * access; unclaimed chunks, server claims and a missing server UUID all give false.
     */
    public static boolean hasPlayerClaimAccess(
            final MinecraftServer server,
            final ResourceLocation dimension,
            final ChunkPos chunkPos,
            final ServerPlayer player
    ) {
        if (!initialize()) {
            return false;
        }

        try {
            final Object api = getOpenPacServerApi.invoke(null, server);
            final Object manager = getServerClaimsManager.invoke(api);
            final Object claim = getClaimAtChunk.invoke(
                    manager,
                    dimension,
                    chunkPos.x,
                    chunkPos.z
            );
            // Server claims are excluded here so this check only answers for player or team
            // claims; the owner comparison is skipped when the UUID is null because the null check
            // comes first.
            if (claim == null || serverClaimUuid == null || serverClaimUuid.equals(getClaimPlayerId.invoke(claim))) {
                return false;
            }

            // getChunkProtection is resolved on the runtime class each call, unlike the cached
            // handles.
            final Object protection = api.getClass().getMethod("getChunkProtection").invoke(api);
            // Only arity is fixed for getClaimConfig, so its parameter type does not need to be
            // known here.
            final Method getClaimConfig = findMethod(protection.getClass(), "getClaimConfig", 1, null);
            final Object config = getClaimConfig.invoke(protection, claim);
            // hasChunkAccess is chosen by two parameters ending in UUID, which matches the
            // (config, player UUID) call below.
            final Method hasChunkAccess = findMethod(protection.getClass(), "hasChunkAccess", 2, UUID.class);
            return Boolean.TRUE.equals(hasChunkAccess.invoke(protection, config, player.getUUID()));
        } catch (final ReflectiveOperationException e) {
            LOGGER.error("Failed to check OPAC player/team access at {} {}", dimension, chunkPos, e);
            return false;
        }
    }

    // Looks up a public method by name and arity, optionally checking the type of its last parameter.
    private static Method findMethod(
            final Class<?> type,
            final String name,
            final int parameterCount,
            @Nullable final Class<?> lastParameter
    ) throws NoSuchMethodException {
        // When several public methods share the name, arity and last parameter type, whichever
        // getMethods lists first is returned; with no match a NoSuchMethodException is thrown and
        // the caller turns it into a logged false.
        for (final Method method : type.getMethods()) {
            final Class<?>[] parameters = method.getParameterTypes();
            if (method.getName().equals(name)
                    && parameters.length == parameterCount
                    && (lastParameter == null
                    || parameters[parameters.length - 1].equals(lastParameter))) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /**
     * serverClaim is true when the owner is the server-claim UUID; subclaimId is then the
     * lower-cased sub-config id, and "player" for any other owner.
     */
    public record ClaimInfo(boolean serverClaim, String subclaimId, UUID ownerId) {
    }

    /**
     * Unlike the isOpac* checks, this ignores the enable flags in FendaFenConfig and
     * reports any claim.
     */
    public static Optional<ClaimInfo> getClaimInfo(
            final MinecraftServer server,
            final ResourceLocation dimension,
            final ChunkPos chunkPos
    ) {
        if (!initialize()) {
            return Optional.empty();
        }
        try {
            final Object api = getOpenPacServerApi.invoke(null, server);
            final Object manager = getServerClaimsManager.invoke(api);
            final Object claim = getClaimAtChunk.invoke(manager, dimension, chunkPos.x, chunkPos.z);
            if (claim == null) {
                return Optional.empty();
            }

            final UUID owner = (UUID) getClaimPlayerId.invoke(claim);
            // With no server UUID resolved, every claim is reported as player-owned.
            final boolean serverOwned = serverClaimUuid != null && serverClaimUuid.equals(owner);
            // Only server claims carry a meaningful sub-config index here; player claims get the
            // fixed id "player" without another reflective call.
            final String subclaim = serverOwned
                    ? resolveSubConfigId(server, (Integer) getClaimSubConfigIndex.invoke(claim))
                    : "player";
            return Optional.of(new ClaimInfo(
                    serverOwned,
                    subclaim == null ? "main" : subclaim.toLowerCase(Locale.ROOT),
                    owner
            ));
        } catch (final ReflectiveOperationException e) {
            LOGGER.error("Failed to resolve OPAC claim details at {} {}", dimension, chunkPos, e);
            return Optional.empty();
        }
    }

    /**
     * Does not call initialize, so this stays false until a query or logAvailability has run a
     * successful initialization.
     */
    public static boolean isAvailable() {
        return ModList.get().isLoaded(MOD_ID) && getOpenPacServerApi != null;
    }

    /**
     * Triggers initialization, then separates three states in the log: bound, mod present but
     * binding failed, and mod absent.
     */
    public static void logAvailability() {
        if (initialize()) {
            LOGGER.info("[{}] Open Parties and Claims integration enabled.", MOD_ID);
        } else if (ModList.get().isLoaded(MOD_ID)) {
            LOGGER.error("[{}] Open Parties and Claims is loaded but API reflection failed.", MOD_ID);
        } else {
            LOGGER.warn("[{}] Open Parties and Claims not found; OPAC server claim checks disabled.", MOD_ID);
        }
    }

    public static boolean isOpacServerClaim(
            final MinecraftServer server,
            final ResourceLocation dimension,
            final ChunkPos chunkPos
    ) {
        // Both the bindings and the enableOpacServerClaims flag must pass before the world is
        // queried.
        if (!initialize()) {
            return false;
        }
        if (!FendaFenConfig.INSTANCE.enableOpacServerClaims.get()) {
            return false;
        }

        try {
            final Object api = getOpenPacServerApi.invoke(null, server);
            final Object claimsManager = getServerClaimsManager.invoke(api);
            final Object claim = getClaimAtChunk.invoke(claimsManager, dimension, chunkPos.x, chunkPos.z);
            if (claim == null || serverClaimUuid == null) {
                return false;
            }

            final UUID ownerId = (UUID) getClaimPlayerId.invoke(claim);
            if (!serverClaimUuid.equals(ownerId)) {
                return false;
            }

            // A null or empty allowlist lets every server claim through; otherwise entries are
            // trimmed and lower-cased, and blank or null ones are dropped.
            final List<? extends String> allowlist = FendaFenConfig.INSTANCE.opacSubConfigAllowlist.get();
            if (allowlist == null || allowlist.isEmpty()) {
                return true;
            }

            final Set<String> allowed = new HashSet<>();
            for (final String id : allowlist) {
                if (id == null || id.isBlank()) {
                    continue;
                }
                allowed.add(id.trim().toLowerCase(Locale.ROOT));
            }
            // A list made only of blank entries counts as empty; for example ["", "  "] still
            // returns true for any server claim.
            if (allowed.isEmpty()) {
                return true;
            }

            // The sub-config id is resolved only when an allowlist applies. For example, allowlist
            // [" Arena "] becomes {"arena"}, and a claim whose sub id is "ARENA" is lowered to
            // "arena" and matches.
            final int subConfigIndex = (Integer) getClaimSubConfigIndex.invoke(claim);
            final String subId = resolveSubConfigId(server, subConfigIndex);
            return subId != null && allowed.contains(subId.toLowerCase(Locale.ROOT));
        } catch (final ReflectiveOperationException e) {
            LOGGER.error("Failed to check OPAC server claim at {} {}", dimension, chunkPos, e);
            return false;
        }
    }

    /**
     * Returns the lower-cased sub-config id of a server claim, or empty when the integration, its
     * config flag, the claim, the server UUID, ownership or the allowlist rules it out.
     */
    public static Optional<String> getOpacServerClaimSubConfigId(
            final MinecraftServer server,
            final ResourceLocation dimension,
            final ChunkPos chunkPos
    ) {
        if (!initialize()) {
            return Optional.empty();
        }
        if (!FendaFenConfig.INSTANCE.enableOpacServerClaims.get()) {
            return Optional.empty();
        }

        try {
            final Object api = getOpenPacServerApi.invoke(null, server);
            final Object claimsManager = getServerClaimsManager.invoke(api);
            final Object claim = getClaimAtChunk.invoke(claimsManager, dimension, chunkPos.x, chunkPos.z);
            if (claim == null || serverClaimUuid == null) {
                return Optional.empty();
            }

            final UUID ownerId = (UUID) getClaimPlayerId.invoke(claim);
            if (!serverClaimUuid.equals(ownerId)) {
                return Optional.empty();
            }

            final int subConfigIndex = (Integer) getClaimSubConfigIndex.invoke(claim);
            // A missing id is treated as the main config, so "main" can still be matched against
            // the allowlist.
            String subId = resolveSubConfigId(server, subConfigIndex);
            if (subId == null) {
                subId = "main";
            }

            final List<? extends String> allowlist = FendaFenConfig.INSTANCE.opacSubConfigAllowlist.get();
            // Unlike isOpacServerClaim, entries are compared by trim plus equalsIgnoreCase without
            // building a set, and only null entries are skipped; for example " Arena" matches sub
            // id "arena", and an empty list accepts every id.
            if (allowlist != null && !allowlist.isEmpty()) {
                boolean matched = false;
                for (final String allowed : allowlist) {
                    if (allowed == null) {
                        continue;
                    }
                    if (allowed.trim().equalsIgnoreCase(subId)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    return Optional.empty();
                }
            }

            return Optional.of(subId.toLowerCase(Locale.ROOT));
        } catch (final ReflectiveOperationException e) {
            LOGGER.error("Failed to resolve OPAC server subclaim at {} {}", dimension, chunkPos, e);
            return Optional.empty();
        }
    }

    /**
     * Any claim whose owner differs from the server-claim UUID counts as a player claim; it is
     * gated by enableOpacPlayerClaims rather than the server-claim flag.
     */
    public static boolean isOpacPlayerClaim(
            final MinecraftServer server,
            final ResourceLocation dimension,
            final ChunkPos chunkPos
    ) {
        if (!initialize()) {
            return false;
        }
        if (!FendaFenConfig.INSTANCE.enableOpacPlayerClaims.get()) {
            return false;
        }

        try {
            final Object api = getOpenPacServerApi.invoke(null, server);
            final Object claimsManager = getServerClaimsManager.invoke(api);
            final Object claim = getClaimAtChunk.invoke(claimsManager, dimension, chunkPos.x, chunkPos.z);
            if (claim == null || serverClaimUuid == null) {
                return false;
            }

            final UUID ownerId = (UUID) getClaimPlayerId.invoke(claim);
            return !serverClaimUuid.equals(ownerId);
        } catch (final ReflectiveOperationException e) {
            LOGGER.error("Failed to check OPAC player claim at {} {}", dimension, chunkPos, e);
            return false;
        }
    }

    /**
     * Synchronized so concurrent first calls resolve the bindings only once; after success it
     * returns at once on the non-null marker.
     */
    private static synchronized boolean initialize() {
        if (getOpenPacServerApi != null) {
            return true;
        }
        if (!ModList.get().isLoaded(MOD_ID)) {
            return false;
        }

        // Every handle is resolved into a local before any field is written, so a failure part-way
        // leaves all fields unset, and the next call retries from scratch.
        try {
            final Class<?> openPacServerApiClass =
                    Class.forName("xaero.pac.common.server.api.OpenPACServerAPI");
            final Class<?> playerConfigClass =
                    Class.forName("xaero.pac.common.server.player.config.PlayerConfig");

            final Method resolvedGetOpenPacServerApi = openPacServerApiClass.getMethod("get", MinecraftServer.class);
            final Method resolvedGetServerClaimsManager = openPacServerApiClass.getMethod("getServerClaimsManager");
            final Method resolvedGetPlayerConfigs = openPacServerApiClass.getMethod("getPlayerConfigs");

            final Class<?> claimsManagerClass =
                    Class.forName("xaero.pac.common.server.claims.api.IServerClaimsManagerAPI");
            final Method resolvedGetClaimAtChunk =
                    claimsManagerClass.getMethod("get", ResourceLocation.class, int.class, int.class);

            final Class<?> claimClass =
                    Class.forName("xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI");
            final Method resolvedGetClaimPlayerId = claimClass.getMethod("getPlayerId");
            final Method resolvedGetClaimSubConfigIndex = claimClass.getMethod("getSubConfigIndex");

            final Class<?> configManagerClass =
                    Class.forName("xaero.pac.common.server.player.config.api.IPlayerConfigManagerAPI");
            final Method resolvedGetServerClaimConfig = configManagerClass.getMethod("getServerClaimConfig");

            final Class<?> playerConfigApiClass =
                    Class.forName("xaero.pac.common.server.player.config.api.IPlayerConfigAPI");
            final Method resolvedGetEffectiveSubConfig =
                    playerConfigApiClass.getMethod("getEffectiveSubConfig", int.class);
            final Method resolvedGetSubId = playerConfigApiClass.getMethod("getSubId");

            // The static field is read with a null receiver; its value becomes the owner id that
            // every ownership test compares against.
            final UUID resolvedServerClaimUuid =
                    (UUID) playerConfigClass.getField("SERVER_CLAIM_UUID").get(null);

            getOpenPacServerApi = resolvedGetOpenPacServerApi;
            getServerClaimsManager = resolvedGetServerClaimsManager;
            getPlayerConfigs = resolvedGetPlayerConfigs;
            getClaimAtChunk = resolvedGetClaimAtChunk;
            getClaimPlayerId = resolvedGetClaimPlayerId;
            getClaimSubConfigIndex = resolvedGetClaimSubConfigIndex;
            getServerClaimConfig = resolvedGetServerClaimConfig;
            getEffectiveSubConfig = resolvedGetEffectiveSubConfig;
            getSubId = resolvedGetSubId;
            serverClaimUuid = resolvedServerClaimUuid;
            return true;
        } catch (final ReflectiveOperationException | LinkageError | RuntimeException e) {
            LOGGER.error("Failed to initialize OPAC reflection bindings", e);
            return false;
        }
    }

    /**
     * A negative index maps to "main" without touching the API; otherwise the server claim
     * config's effective sub-config at that index supplies the id, and a null id also becomes
     * "main". Its callers have already checked that initialize succeeded.
     */
    private static @Nullable String resolveSubConfigId(final MinecraftServer server, final int subConfigIndex)
            throws ReflectiveOperationException {
        if (subConfigIndex < 0) {
            return "main";
        }
        final Object api = getOpenPacServerApi.invoke(null, server);
        final Object configManager = getPlayerConfigs.invoke(api);
        final Object serverConfig = getServerClaimConfig.invoke(configManager);
        final Object subConfig = getEffectiveSubConfig.invoke(serverConfig, subConfigIndex);
        final String subId = (String) getSubId.invoke(subConfig);
        return subId == null ? "main" : subId;
    }
}
