/*
 * Reads and changes the PvP setting of the OPAC server claim or one of its named sub-claims
 * through reflection, and returns a Result instead of throwing. Both public methods build fresh
 * Bindings on each call: they resolve the classes, walk from the server API to the player config
 * manager and the server claim config, pick the sub-config, and look up the option and accessor
 * methods. OPAC stores PvP as a "protect players from players" flag, so both directions invert the
 * boolean between that flag and "PvP allowed".
 */
package com.fendafen.integration;

import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;

public final class OpacPvpIntegration {
    private static final String MAIN = "main";

    private static final String API_CLASS = "xaero.pac.common.server.api.OpenPACServerAPI";
    private static final String MANAGER_API = "xaero.pac.common.server.player.config.api.IPlayerConfigManagerAPI";
    private static final String CONFIG_API = "xaero.pac.common.server.player.config.api.IPlayerConfigAPI";
    private static final String OPTION_API = "xaero.pac.common.server.player.config.api.IPlayerConfigOptionSpecAPI";
    private static final String OPTIONS_CLASS = "xaero.pac.common.server.player.config.api.PlayerConfigOptions";
    private static final String PVP_PROTECTION_OPTION = "PROTECT_CLAIMED_CHUNKS_PLAYERS_FROM_PLAYERS";

    private OpacPvpIntegration() {

    }


    /**
     * Any IllegalArgumentException, including the missing-subclaim one that bindings throws,
     * reports its own message. ClassNotFoundException is caught before its superclass so a missing
     * mod gets a specific message.
     */
    public static Result setPvpAllowed(
            final MinecraftServer server,
            final String subclaimId,
            final boolean allowed
    ) {
        try {
            final Bindings bindings = bindings(server, subclaimId);
            // The OPAC option is a protection flag, so allowing PvP means disabling it.
            final Object result = bindings.tryToSet.invoke(bindings.config, bindings.option, !allowed);
            final String resultName = String.valueOf(result);
            // Only the SUCCESS and DEFAULTED outcomes count as applied; any other enum name is
            // passed back to the caller in the failure text.
            if (!"SUCCESS".equals(resultName) && !"DEFAULTED".equals(resultName)) {
                return Result.failure("OPAC rejected the PvP setting: " + resultName);
            }
            return Result.success(allowed);
        } catch (final ClassNotFoundException e) {
            return Result.failure("Open Parties and Claims is not installed.");
        } catch (final IllegalArgumentException e) {
            return Result.failure(e.getMessage());
        } catch (final ReflectiveOperationException | LinkageError | RuntimeException e) {
            return Result.failure("Could not update the OPAC PvP setting: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Reads the effective value, so a sub-claim without its own setting reports what OPAC resolves
     * for it; the stored flag is inverted, so protected = true is returned as pvpAllowed = false.
     */
    public static Result getPvpAllowed(final MinecraftServer server, final String subclaimId) {
        try {
            final Bindings bindings = bindings(server, subclaimId);
            final Object protectedFromPlayers =
                    bindings.getFromEffectiveConfig.invoke(bindings.config, bindings.option);
            if (!(protectedFromPlayers instanceof Boolean value)) {
                return Result.failure("OPAC returned an invalid PvP setting.");
            }
            return Result.success(!value);
        } catch (final ClassNotFoundException e) {
            return Result.failure("Open Parties and Claims is not installed.");
        } catch (final IllegalArgumentException e) {
            return Result.failure(e.getMessage());
        } catch (final ReflectiveOperationException | LinkageError | RuntimeException e) {
            return Result.failure("Could not read the OPAC PvP setting: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Resolves everything on each call with nothing cached. A missing sub-claim throws
     * IllegalArgumentException before any option lookup, so no setting is touched for an unknown
     * id.
     */
    private static Bindings bindings(
            final MinecraftServer server,
            final String subclaimId
    ) throws ReflectiveOperationException {
        final Class<?> apiClass = Class.forName(API_CLASS);
        final Class<?> managerApi = Class.forName(MANAGER_API);
        final Class<?> configApi = Class.forName(CONFIG_API);
        final Class<?> optionApi = Class.forName(OPTION_API);
        final Class<?> optionsClass = Class.forName(OPTIONS_CLASS);

        final Object api = apiClass.getMethod("get", MinecraftServer.class).invoke(null, server);
        final Object manager = apiClass.getMethod("getPlayerConfigs").invoke(api);
        final Object mainConfig = managerApi.getMethod("getServerClaimConfig").invoke(manager);

        // After normalizing, "main" in any case or form targets the server claim config itself and
        // skips the existence check.
        final String id = normalize(subclaimId);
        Object config = mainConfig;
        if (!MAIN.equals(id)) {
            final boolean exists = (Boolean) configApi.getMethod("subConfigExists", String.class)
                    .invoke(mainConfig, id);
            if (!exists) {
                throw new IllegalArgumentException("OPAC server subclaim '" + id + "' does not exist.");
            }
            config = configApi.getMethod("getEffectiveSubConfig", String.class)
                    .invoke(mainConfig, id);
        }

        // The option constant is read from a static field with a null receiver; tryToSet takes a
        // Comparable, which the boxed Boolean from setPvpAllowed satisfies.
        final Object option = optionsClass.getField(PVP_PROTECTION_OPTION).get(null);
        final Method tryToSet = configApi.getMethod("tryToSet", optionApi, Comparable.class);
        final Method getFromEffectiveConfig = configApi.getMethod("getFromEffectiveConfig", optionApi);
        return new Bindings(config, option, tryToSet, getFromEffectiveConfig);
    }

    /**
     * Null, blank or any casing of "main" becomes "main"; other ids are trimmed and lower-cased,
     * so " Arena " becomes "arena".
     */
    private static String normalize(final String id) {
        return id == null || id.isBlank() || MAIN.equalsIgnoreCase(id.trim())
                ? MAIN
                : id.trim().toLowerCase(Locale.ROOT);
    }

    private record Bindings(Object config, Object option, Method tryToSet, Method getFromEffectiveConfig) {
    }

    /**
     * Success always carries an empty error string; failure always reports pvpAllowed as false, so
     * callers must check success before reading it.
     */
    public record Result(boolean success, boolean pvpAllowed, String error) {
        private static Result success(final boolean pvpAllowed) {
            return new Result(true, pvpAllowed, "");
        }

        private static Result failure(final String error) {
            return new Result(false, false, error);
        }
    }
}
