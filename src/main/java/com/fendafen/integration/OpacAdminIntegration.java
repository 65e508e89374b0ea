/*
 * Gives server commands access to Open Parties and Claims server-claim settings through
 * reflection, so the mod works without compiling against that library. configManager finds the
 * OPAC API by class name, and invoke calls public methods by name and argument types. Each public
 * operation gets the manager and the main server-claim config, then walks the option list from
 * getAllOptionsStream. The static lastUndo snapshot links the operations: checkpoint fills it,
 * then undo replays it and clears it. Reflection, linkage and runtime errors are caught and
 * returned as a failed Result that carries the innermost cause's message.
 */
package com.fendafen.integration;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reflection bridge to OPAC. Administrative commands fail cleanly when the
 * optional dependency is absent or OPAC changes its runtime API.
 */
public final class OpacAdminIntegration {
	/**
	 * Logs failures only from the operations that do so; undo, export and import report errors
	 * only through their Result.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(OpacAdminIntegration.class);
	/**
	 * Holds a single process-wide snapshot. checkpoint replaces it, undo clears it after a full
	 * restore, clearUndo drops it, and null means undo has nothing to restore.
	 */
	private static UndoState lastUndo;

	private OpacAdminIntegration() {
	}

	/**
	 * Lists profiles with "main" first and the subclaim ids after it. values maps each profile to
	 * shortened option ids and their raw values, where null means the option had no explicitly
	 * stored value.
	 */
	private record UndoState(List<String> profiles, LinkedHashMap<String, LinkedHashMap<String, Object>> values) {
	}

	/**
	 * changed counts the settings or profiles affected or previewed, and a failure always carries
	 * 0.
	 */
	public record Result(boolean success, int changed, String message) {
		public static Result failure(String message) {
			return new Result(false, 0, message);
		}

		public static Result success(int changed, String message) {
			return new Result(true, changed, message);
		}
	}

	/**
	 * Lists subclaim ids without main, immutable. Any failure, including OPAC being absent, gives
	 * an empty list logged only at debug level, so callers see the same result as a server with no
	 * subclaims.
	 */
	public static List<String> getServerSubclaimIds(MinecraftServer server) {
		try {
			Object manager = configManager(server);
			Object main = invoke(manager, "getServerClaimConfig");
			List<?> ids = (List<?>) invoke(main, "getSubConfigIds");
			List<String> result = new ArrayList<>();
			for (Object id : ids) {
				// Skips null ids and any id equal to "main" in any letter case, because main is
				// handled as the base profile elsewhere.
				if (id != null && !"main".equalsIgnoreCase(String.valueOf(id))) {
					result.add(String.valueOf(id));
				}
			}
			return List.copyOf(result);
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			LOGGER.debug("Could not load OPAC subclaim suggestions", e);
			return List.of();
		}
	}

	/**
	 * Records every profile's raw value for every option so that undo can put back both values and
	 * the set of subclaims.
	 */
	public static Result checkpoint(MinecraftServer server) {
		try {
			Object manager = configManager(server);
			Object main = invoke(manager, "getServerClaimConfig");
			List<String> profiles = new ArrayList<>();
			profiles.add("main");
			profiles.addAll(getServerSubclaimIds(server));
			LinkedHashMap<String, LinkedHashMap<String, Object>> values = new LinkedHashMap<>();
			List<?> options;
			// Collects the options with toList before try-with-resources closes the stream, so the
			// list can be reused for every profile.
			try (Stream<?> stream = (Stream<?>) invoke(manager, "getAllOptionsStream")) {
				options = stream.toList();
			}
			for (String profile : profiles) {
				Object config = "main".equals(profile) ? main : invoke(main, "getSubConfig", profile);
				LinkedHashMap<String, Object> profileValues = new LinkedHashMap<>();
				for (Object option : options) {
					profileValues.put(String.valueOf(invoke(option, "getShortenedId")),
							invoke(config, "getRaw", option));
				}
				values.put(profile, profileValues);
			}
			// Stores the snapshot only after every profile has been read, so a failure part-way
			// never leaves a half-built undo point.
			lastUndo = new UndoState(List.copyOf(profiles), values);
			return Result.success(0, "Captured the OPAC undo point.");
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			// Drops any older snapshot so that a later undo cannot restore a state from before
			// this failed checkpoint.
			lastUndo = null;
			LOGGER.error("Could not capture OPAC settings for a transaction", e);
			return Result.failure("Could not create the OPAC undo point: " + rootMessage(e));
		}
	}

	/**
	 * Works in three steps: it deletes subclaims created since the checkpoint, indexes the current
	 * options by shortened id, and then writes back every snapshot value that differs now. With no
	 * snapshot it returns success with 0 changes rather than a failure.
	 */
	public static Result undo(MinecraftServer server) {
		UndoState snapshot = lastUndo;
		if (snapshot == null) {
			return Result.success(0, "No OPAC settings were captured for this undo.");
		}
		try {
			Object manager = configManager(server);
			Object main = invoke(manager, "getServerClaimConfig");
			int changed = 0;
			// A subclaim is counted only if one of the two removal methods exists and runs;
			// otherwise it stays in place and is not counted.
			for (String current : getServerSubclaimIds(server)) {
				if (!snapshot.profiles().contains(current)) {
					boolean removed = false;
					// invoke throws NoSuchMethodException when no public method with that name
					// accepts the argument, so the next name is tried.
					for (String method : List.of("removeSubConfig", "deleteSubConfig")) {
						try {
							invoke(main, method, current);
							removed = true;
							break;
						} catch (NoSuchMethodException ignored) {
							// Fall back to the next candidate method name.
						}
					}
					if (removed) {
						changed++;
					}
				}
			}
			LinkedHashMap<String, Object> options = new LinkedHashMap<>();
			try (Stream<?> stream = (Stream<?>) invoke(manager, "getAllOptionsStream")) {
				for (Object option : stream.toList()) {
					options.put(String.valueOf(invoke(option, "getShortenedId")), option);
				}
			}
			// Recreates snapshot subclaims that are missing now; a profile for which
			// createSubConfig also returns null is skipped.
			for (String profile : snapshot.profiles()) {
				Object config = "main".equals(profile) ? main : invoke(main, "getSubConfig", profile);
				if (config == null) {
					config = invoke(main, "createSubConfig", profile);
				}
				if (config == null) {
					continue;
				}
				// get never returns null here, because checkpoint put an entry into values for
				// every profile it listed.
				for (Map.Entry<String, Object> entry : snapshot.values().get(profile).entrySet()) {
					Object option = options.get(entry.getKey());
					if (option == null) {
						continue;
					}
					Object current = invoke(config, "getRaw", option);
					// A snapshot null (no stored value) is passed to tryToSet as is. Only writes
					// that OPAC reports as accepted are counted.
					if (!Objects.equals(current, entry.getValue()) && set(config, option, entry.getValue())) {
						changed++;
					}
				}
			}
			// Cleared only after the restore finishes. If an exception stops the restore, the
			// snapshot stays, so undo can be run again.
			lastUndo = null;
			return Result.success(changed, "Restored " + changed + " OPAC setting/profile change(s).");
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			return Result.failure("OPAC undo failed: " + rootMessage(e));
		}
	}

	public static void clearUndo() {
		lastUndo = null;
	}

	/** Creates a new server-claim subclaim and copies all explicitly stored settings. */
	public static Result copyServerConfig(MinecraftServer server, String sourceId, String targetId) {
		// Both ids are normalized first, so "  Farm " becomes "farm" and a blank id means main.
		String source = normalize(sourceId);
		String target = normalize(targetId);
		if ("main".equals(target)) {
			return Result.failure("The target must be a new OPAC subclaim, not main.");
		}

		try {
			Object manager = configManager(server);
			Object main = invoke(manager, "getServerClaimConfig");
			Object sourceConfig = "main".equals(source) ? main : invoke(main, "getSubConfig", source);
			if (sourceConfig == null) {
				return Result.failure("OPAC source subclaim '" + source + "' does not exist.");
			}
			// Checks for the target before creating it, so an existing subclaim is never
			// overwritten.
			if ((boolean) invoke(main, "subConfigExists", target)) {
				return Result.failure("OPAC target subclaim '" + target + "' already exists.");
			}
			Object targetConfig = invoke(main, "createSubConfig", target);
			if (targetConfig == null) {
				return Result.failure("OPAC could not create subclaim '" + target
						+ "'. IDs must be unique, 1-16 characters, and use letters, numbers, '-' or '_'.");
			}

			// If OPAC rejects a setting, copyOptions throws an IllegalStateException that is
			// caught below. The new subclaim stays in place with the settings copied up to that
			// point.
			int changed = copyOptions(manager, sourceConfig, targetConfig);

			return Result.success(changed, "Created OPAC subclaim '" + target + "' by copying '" + source + "' ("
					+ changed + " explicit settings).");
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			LOGGER.error("Could not copy OPAC server claim settings", e);
			return Result.failure("OPAC settings copy failed: " + rootMessage(e));
		}
	}

	/** Reports the profile {@code copyServerConfig} would create without saving it. */
	public static Result previewCopy(MinecraftServer server, String sourceId, String targetId) {
		String source = normalize(sourceId);
		String target = normalize(targetId);
		// Validates the id format here because nothing is created that could reject it; "Mine_1"
		// normalizes to "mine_1" and passes.
		if ("main".equals(target) || !target.matches("[a-zA-Z0-9_-]{1,16}")) {
			return Result.failure("The target must be a new 1-16 character OPAC subclaim ID using letters, numbers, '-' or '_'.");
		}
		try {
			Object manager = configManager(server);
			Object main = invoke(manager, "getServerClaimConfig");
			Object sourceConfig = "main".equals(source) ? main : invoke(main, "getSubConfig", source);
			if (sourceConfig == null) {
				return Result.failure("OPAC source subclaim '" + source + "' does not exist.");
			}
			if ((boolean) invoke(main, "subConfigExists", target)) {
				return Result.failure("OPAC target subclaim '" + target + "' already exists.");
			}
			List<String> examples = new ArrayList<>();
			int count = 0;
			try (Stream<?> options = (Stream<?>) invoke(manager, "getAllOptionsStream")) {
				for (Object option : options.toList()) {
					Object raw = invoke(sourceConfig, "getRaw", option);
					// Counts every option with a stored value; unlike copyOptions it does not
					// check isOptionAllowed, so the count can be higher than what a real copy
					// writes.
					if (raw == null) {
						continue;
					}
					count++;
					// Keeps at most 12 sample lines; summarize reports how many more there are.
					if (examples.size() < 12) {
						examples.add(invoke(option, "getShortenedId") + "=" + raw);
					}
				}
			}
			return Result.success(count, "DRY RUN: would create OPAC subclaim '" + target + "' from '" + source
					+ "' with " + count + " explicit settings. " + summarize(examples, count) + " Nothing was saved.");
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			LOGGER.error("Could not preview OPAC server claim copy", e);
			return Result.failure("OPAC copy preview failed: " + rootMessage(e));
		}
	}

	/**
	 * Reports what the mob-spawn-focused exploration profile would change without
	 * saving anything; OPAC's block-breaking protection settings are not part of it.
	 */
	public static Result previewExploration(MinecraftServer server, String targetId) {
		// Only an existing subclaim is accepted; main and unknown ids are refused before anything
		// is read.
		String target = normalize(targetId);
		if ("main".equals(target)) {
			return Result.failure("Exploration mode is limited to an OPAC subclaim.");
		}
		try {
			Object manager = configManager(server);
			Object main = invoke(manager, "getServerClaimConfig");
			Object targetConfig = invoke(main, "getSubConfig", target);
			if (targetConfig == null) {
				return Result.failure("OPAC subclaim '" + target + "' does not exist.");
			}
			List<String> examples = new ArrayList<>();
			int changed = 0;
			int matched = 0;
			try (Stream<?> options = (Stream<?>) invoke(manager, "getAllOptionsStream")) {
				for (Object option : options.toList()) {
					String id = String.valueOf(invoke(option, "getShortenedId"));
					Object proposed = explorationValue(id);
					// Options outside the exploration set, and options the subclaim may not
					// override, are left out of both counts.
					if (proposed == null || !(boolean) invoke(targetConfig, "isOptionAllowed", option)) {
						continue;
					}
					matched++;
					// Compares against the effective value, which includes values inherited from
					// main, so an option already inherited as the proposed value is not counted as
					// a change.
					Object current = invoke(targetConfig, "getFromEffectiveConfig", option);
					if (!Objects.equals(current, proposed)) {
						changed++;
						if (examples.size() < 12) {
							examples.add(id + ": " + current + " -> " + proposed);
						}
					}
				}
			}
			return Result.success(changed, "DRY RUN: OPAC exploration for '" + target + "' would change " + changed
					+ " of " + matched + " applicable settings. " + summarize(examples, changed));
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			LOGGER.error("Could not preview OPAC exploration settings", e);
			return Result.failure("OPAC exploration preview failed: " + rootMessage(e));
		}
	}

	public static Result enableExploration(MinecraftServer server, String targetId) {
		String target = normalize(targetId);
		if ("main".equals(target)) {
			return Result.failure("Exploration mode is limited to an OPAC subclaim.");
		}
		try {
			Object manager = configManager(server);
			Object main = invoke(manager, "getServerClaimConfig");
			Object targetConfig = invoke(main, "getSubConfig", target);
			if (targetConfig == null) {
				return Result.failure("OPAC subclaim '" + target + "' does not exist.");
			}
			int changed = 0;
			try (Stream<?> options = (Stream<?>) invoke(manager, "getAllOptionsStream")) {
				for (Object option : options.toList()) {
					String id = String.valueOf(invoke(option, "getShortenedId"));
					Object value = explorationValue(id);
					// Options the subclaim does not allow are skipped, as the preview skips them.
					if (value == null || !(boolean) invoke(targetConfig, "isOptionAllowed", option)) {
						continue;
					}
					Object current = invoke(targetConfig, "getFromEffectiveConfig", option);
					if (Objects.equals(current, value)) {
						continue;
					}
					// Stops at the first rejected option. Options changed before it stay changed,
					// and the failure does not report how many there were.
					if (!set(targetConfig, option, value)) {
						return Result.failure("OPAC rejected exploration setting '" + id + "'.");
					}
					changed++;
				}
			}
			return Result.success(changed, "Enabled the OPAC exploration profile for '" + target
					+ "': mob spawning and configured block interactions are open; block-breaking protection was not changed.");
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			LOGGER.error("Could not enable OPAC exploration settings", e);
			return Result.failure("OPAC exploration update failed: " + rootMessage(e));
		}
	}

	/**
	 * Compares the effective options for two profiles. The special profile id
	 * {@code main} refers to the base OPAC server profile.
	 */
	public static Result diff(MinecraftServer server, String leftId, String rightId) {
		// diff reads without writing, so it needs no format check; an unknown id fails at the
		// existence checks below.
		String left = normalize(leftId);
		String right = normalize(rightId);
		try {
			Object manager = configManager(server);
			Object main = invoke(manager, "getServerClaimConfig");
			Object leftConfig = "main".equals(left) ? main : invoke(main, "getSubConfig", left);
			Object rightConfig = "main".equals(right) ? main : invoke(main, "getSubConfig", right);
			// Both sides are looked up before either is checked, so when both are missing the
			// message names the left one.
			if (leftConfig == null) {
				return Result.failure("OPAC subclaim '" + left + "' does not exist.");
			}
			if (rightConfig == null) {
				return Result.failure("OPAC subclaim '" + right + "' does not exist.");
			}
			List<String> examples = new ArrayList<>();
			int changed = 0;
			try (Stream<?> options = (Stream<?>) invoke(manager, "getAllOptionsStream")) {
				for (Object option : options.toList()) {
					// Uses effective values, so an option a subclaim inherits from main matches
					// main even though it has no stored value.
					Object leftValue = invoke(leftConfig, "getFromEffectiveConfig", option);
					Object rightValue = invoke(rightConfig, "getFromEffectiveConfig", option);
					if (!Objects.equals(leftValue, rightValue)) {
						changed++;
						if (examples.size() < 12) {
							examples.add(invoke(option, "getShortenedId") + ": " + leftValue + " -> " + rightValue);
						}
					}
				}
			}
			return Result.success(changed, "OPAC diff '" + left + "' vs '" + right + "': " + changed
					+ " effective setting(s) differ. " + summarize(examples, changed));
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			LOGGER.error("Could not compare OPAC settings", e);
			return Result.failure("OPAC diff failed: " + rootMessage(e));
		}
	}

	public static Result appendExport(MinecraftServer server, Properties output) {
		try {
			Object manager = configManager(server);
			Object main = invoke(manager, "getServerClaimConfig");
			List<String> profiles = new ArrayList<>();
			profiles.add("main");
			profiles.addAll(getServerSubclaimIds(server));
			// Written for reference only; importExport reads only the opac.value keys.
			output.setProperty("opac.profiles", String.join(",", profiles));
			int count = 0;
			List<?> options;
			try (Stream<?> stream = (Stream<?>) invoke(manager, "getAllOptionsStream")) {
				options = stream.toList();
			}
			for (String profile : profiles) {
				Object config = "main".equals(profile) ? main : invoke(main, "getSubConfig", profile);
				if (config == null) {
					continue;
				}
				for (Object option : options) {
					Object raw = invoke(config, "getRaw", option);
					if (raw == null) {
						continue;
					}
					String optionId = String.valueOf(invoke(option, "getShortenedId"));
					String encoded = encodeValue(raw);
					// Values that are not boolean, int, long, double or String are left out and
					// not counted.
					if (encoded == null) {
						continue;
					}
					// Base64url without padding never contains '.', so the first dot cleanly
					// separates the two parts; for example the profile "main" becomes "bWFpbg".
					output.setProperty("opac.value." + encode(profile) + "." + encode(optionId), encoded);
					count++;
				}
			}
			return Result.success(count,
					"Exported " + count + " explicit OPAC settings across " + profiles.size() + " profiles.");
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			return Result.failure("OPAC export failed: " + rootMessage(e));
		}
	}

	/**
	 * With preview true nothing is created or set, but the counts and samples follow the same path
	 * as a real import.
	 */
	public static Result importExport(MinecraftServer server, Properties input, boolean preview) {
		try {
			Object manager = configManager(server);
			Object main = invoke(manager, "getServerClaimConfig");
			LinkedHashMap<String, Object> options = new LinkedHashMap<>();
			try (Stream<?> stream = (Stream<?>) invoke(manager, "getAllOptionsStream")) {
				for (Object option : stream.toList()) {
					options.put(String.valueOf(invoke(option, "getShortenedId")), option);
				}
			}
			int changed = 0;
			List<String> examples = new ArrayList<>();
			for (String key : input.stringPropertyNames()) {
				if (!key.startsWith("opac.value.")) {
					continue;
				}
				// Splits only at the first dot, matching the key layout written by appendExport;
				// keys without a second part are ignored.
				String[] parts = key.substring("opac.value.".length()).split("\\.", 2);
				if (parts.length != 2) {
					continue;
				}
				String profile = decode(parts[0]);
				String optionId = decode(parts[1]);
				Object option = options.get(optionId);
				if (option == null) {
					continue;
				}
				Object config = "main".equals(profile) ? main : invoke(main, "getSubConfig", profile);
				// In preview a missing profile is not created, so it is counted once per key as a
				// change with no sample line.
				if (config == null && !preview) {
					config = invoke(main, "createSubConfig", profile);
				}
				if (config == null) {
					changed++;
					continue;
				}
				// A bad Base64 part or a malformed number throws a runtime exception, which fails
				// the whole import.
				Object value = decodeValue(input.getProperty(key));
				Object current = invoke(config, "getRaw", option);
				if (!Objects.equals(current, value)) {
					changed++;
					if (examples.size() < 12) {
						examples.add(profile + "/" + optionId + ": " + current + " -> " + value);
					}
					// Stops at the first rejected value; values already written stay, because the
					// keys are processed in no fixed order.
					if (!preview && !set(config, option, value)) {
						return Result.failure("OPAC rejected imported setting '" + profile + "/" + optionId + "'.");
					}
				}
			}
			return Result.success(changed,
					(preview ? "DRY RUN: would apply " : "Applied ") + changed + " OPAC setting change(s). "
							+ summarize(examples, changed));
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			return Result.failure("OPAC import failed: " + rootMessage(e));
		}
	}

	/**
	 * Url-safe and without padding, so the encoded text fits inside a dotted property key.
	 */
	private static String encode(String value) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	private static String decode(String value) {
		return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
	}

	private static String encodeValue(Object value) {
		if (value instanceof Boolean booleanValue) return "boolean:" + booleanValue;
		if (value instanceof Integer integerValue) return "integer:" + integerValue;
		if (value instanceof Long longValue) return "long:" + longValue;
		if (value instanceof Double doubleValue) return "double:" + doubleValue;
		if (value instanceof String stringValue) return "string:" + stringValue;
		return null;
	}

	/**
	 * Splits at the first colon only, so "string:a:b" gives "a:b". Text with no colon is read as a
	 * plain string. An unknown prefix such as "float:1" gives the String "1". For the boolean
	 * type, any text other than "true" (in any letter case) gives false.
	 */
	private static Object decodeValue(String value) {
		int split = value.indexOf(':');
		String type = split < 0 ? "string" : value.substring(0, split);
		String raw = split < 0 ? value : value.substring(split + 1);
		return switch (type) {
			case "boolean" -> Boolean.valueOf(raw);
			case "integer" -> Integer.valueOf(raw);
			case "long" -> Long.valueOf(raw);
			case "double" -> Double.valueOf(raw);
			default -> raw;
		};
	}

	/**
	 * Copies only explicitly stored values that the target is allowed to override. It throws on
	 * the first rejection instead of returning a partial count.
	 */
	private static int copyOptions(Object manager, Object source, Object target)
			throws ReflectiveOperationException {
		int changed = 0;
		try (Stream<?> options = (Stream<?>) invoke(manager, "getAllOptionsStream")) {
			for (Object option : options.toList()) {
				if (!(boolean) invoke(target, "isOptionAllowed", option)) {
					continue;
				}
				Object raw = invoke(source, "getRaw", option);
				if (raw == null) {
					continue;
				}
				if (!set(target, option, raw)) {
					throw new IllegalStateException("OPAC rejected copied setting '"
							+ invoke(option, "getShortenedId") + "'.");
				}
				changed++;
			}
		}
		return changed;
	}

	/**
	 * Matches ids in lower case. It returns 3 for every block-interaction exception group and true
	 * for the four natural-spawn and spawner exceptions. null means the exploration profile does
	 * not touch the option.
	 */
	private static Object explorationValue(String optionId) {
		String id = optionId.toLowerCase(Locale.ROOT);
		if (id.startsWith("claims.protection.exceptiongroups.block.interact.")) {
			return 3;
		}
		return switch (id) {
			case "claims.protection.exceptions.naturalspawnhostile",
					"claims.protection.exceptions.naturalspawnfriendly",
					"claims.protection.exceptions.spawnershostile",
					"claims.protection.exceptions.spawnersfriendly" -> true;
			default -> null;
		};
	}

	/**
	 * Compares tryToSet's result by its string form; SUCCESS or DEFAULTED means accepted, and any
	 * other result, including null, means rejected.
	 */
	private static boolean set(Object config, Object option, Object value) throws ReflectiveOperationException {
		Object result = invoke(config, "tryToSet", option, value);
		String name = String.valueOf(result);
		return "SUCCESS".equals(name) || "DEFAULTED".equals(name);
	}

	/**
	 * Loading the API class by name throws ClassNotFoundException when OPAC is absent, which
	 * callers catch as a ReflectiveOperationException.
	 */
	private static Object configManager(MinecraftServer server) throws ReflectiveOperationException {
		Class<?> apiClass = Class.forName("xaero.pac.common.server.api.OpenPACServerAPI");
		Object api = apiClass.getMethod("get", MinecraftServer.class).invoke(null, server);
		// Tries one accessor name first and falls back to the other when it is missing.
		try {
			return invoke(api, "getPlayerConfigManager");
		} catch (NoSuchMethodException ignored) {
			return invoke(api, "getPlayerConfigs");
		}
	}

	/**
	 * Uses the first public method whose name, parameter count and argument types fit; the order
	 * of getMethods is unspecified, so overloads that fit equally are picked arbitrarily.
	 * Exceptions thrown by the target arrive wrapped in InvocationTargetException.
	 */
	private static Object invoke(Object target, String name, Object... arguments)
			throws ReflectiveOperationException {
		Method match = null;
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == arguments.length
					&& accepts(method.getParameterTypes(), arguments)) {
				match = method;
				break;
			}
		}
		if (match == null) {
			throw new NoSuchMethodException(target.getClass().getName() + "." + name);
		}
		return match.invoke(target, arguments);
	}

	/**
	 * A null argument matches any parameter. Only int and boolean parameters are boxed before the
	 * check, so other primitive parameters never match a non-null argument.
	 */
	private static boolean accepts(Class<?>[] parameters, Object[] arguments) {
		for (int i = 0; i < parameters.length; i++) {
			if (arguments[i] == null) {
				continue;
			}
			Class<?> parameter = parameters[i];
			if (parameter.isPrimitive()) {
				parameter = parameter == int.class ? Integer.class : parameter == boolean.class ? Boolean.class : parameter;
			}
			if (!parameter.isInstance(arguments[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * null, empty or whitespace-only ids all become "main"; other ids are trimmed and lower-cased.
	 */
	private static String normalize(String id) {
		return id == null || id.isBlank() ? "main" : id.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * With 15 changes and 12 samples this ends with "; ... and 3 more.". With no samples it
	 * returns the no-change sentence when total is 0, and otherwise an empty string.
	 */
	private static String summarize(List<String> examples, int total) {
		if (examples.isEmpty()) {
			return total == 0 ? "No OPAC values would change." : "";
		}
		return "Preview: " + String.join("; ", examples)
				+ (total > examples.size() ? "; ... and " + (total - examples.size()) + " more." : ".");
	}

	/**
	 * Follows getCause to the innermost exception, which removes reflection wrappers. If that
	 * exception has no message, its simple class name is used, such as "IllegalArgumentException".
	 */
	private static String rootMessage(Throwable throwable) {
		Throwable current = throwable;
		while (current.getCause() != null) {
			current = current.getCause();
		}
		return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
	}
}
