/*
 * Stores each world's claim rules (mob spawning, player protection, temporary overrides and
 * blacklist lists) in a properties file in the world root. The rules live in one static Properties
 * cache that is reread only when the world path changes. The synchronized methods hold the class
 * lock while they read or change that cache and loadedPath. Reads first expire any temporary
 * override that is due, and writes go through save, which replaces the file by way of a temporary
 * file. Temporary PvP also flips OPAC's PvP flag and records earlier values so expiry can restore
 * both, and exports and imports merge these rules with OPAC data in files under safespawn-exports.
 */
package com.fendafen.rules;

import com.fendafen.integration.OpacAdminIntegration;
import com.fendafen.integration.OpacPvpIntegration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static state and static methods, and the private constructor means it is never
 * instantiated.
 */
public final class ServerClaimRules {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerClaimRules.class);
    /**
     * normalize maps null, blank or any casing of "main" to this id, and getBoolean falls back to
     * its values when a subclaim has none of its own.
     */
    public static final String MAIN = "main";
    private static final String FILE_NAME = "safespawn-rules.properties";
    /**
     * The single in-memory copy of the rules file for the world at loadedPath, shared by every
     * method.
     */
    private static final Properties RULES = new Properties();
    /**
     * load compares this with the current world path to skip rereading, and setting it to null
     * forces the next load to read the file again.
     */
    private static Path loadedPath;

    private ServerClaimRules() {
    }

    /**
     * Expiry runs before the read so an override that has ended is not reported, and the value is
     * false when neither the subclaim nor main has a value.
     */
    public static synchronized boolean isMobSpawnAllowed(MinecraftServer server, String subclaimId) {
        load(server);
        expireTemporary(server, subclaimId, "mobSpawnAllowed");
        return getBoolean(subclaimId, "mobSpawnAllowed", false);
    }

    public static synchronized boolean isPlayerProtectionEnabled(MinecraftServer server, String subclaimId) {
        load(server);
        // PvP expiry runs first because a temporary PvP change also rewrites playerProtection,
        // which then falls back to true when unset.
        expireTemporaryPvp(server, subclaimId);
        expireTemporary(server, subclaimId, "playerProtection");
        return getBoolean(subclaimId, "playerProtection", true);
    }

    public static synchronized void setMobSpawnAllowed(MinecraftServer server, String subclaimId, boolean allowed) throws IOException {
        set(server, subclaimId, "mobSpawnAllowed", allowed);
    }

    public static synchronized void setPlayerProtectionEnabled(
            MinecraftServer server,
            String subclaimId,
            boolean enabled
    ) throws IOException {
        set(server, subclaimId, "playerProtection", enabled);
    }

    public static synchronized void setTemporary(
            MinecraftServer server,
            String subclaimId,
            String setting,
            boolean value,
            Duration duration
    ) throws IOException {
        load(server);
        String id = normalize(subclaimId);
        String temp = temporaryKey(id, setting);
        // Only the first override records the earlier value, so stacked overrides still return to
        // the original. For example, protection true, then false for 10 minutes, then true for 5
        // minutes leaves previous "true" and an expiry 5 minutes from the second call.
        if (!RULES.containsKey(temp + ".previous")) {
            // The default used here matches the getters: true only for playerProtection and false
            // for any other setting.
            RULES.setProperty(temp + ".previous", Boolean.toString(getBoolean(id, setting, "playerProtection".equals(setting))));
        }
        RULES.setProperty(key(id, setting), Boolean.toString(value));
        RULES.setProperty(temp + ".expires", Instant.now().plus(duration).toString());
        save();
    }

    /**
     * Returns null on success or OPAC's error text. OPAC is read and changed before any local rule
     * is touched, so an OPAC failure leaves the rules file unchanged.
     */
    public static synchronized String setTemporaryPvp(
            MinecraftServer server,
            String subclaimId,
            boolean allowed,
            Duration duration
    ) throws IOException {
        load(server);
        String id = normalize(subclaimId);
        OpacPvpIntegration.Result previous = OpacPvpIntegration.getPvpAllowed(server, id);
        if (!previous.success()) {
            return previous.error();
        }
        OpacPvpIntegration.Result changed = OpacPvpIntegration.setPvpAllowed(server, id, allowed);
        if (!changed.success()) {
            return changed.error();
        }
        String temp = temporaryKey(id, "pvp");
        // The snapshot is taken after the OPAC change but before local edits, so the catch block
        // can roll back both sides.
        Properties before = copyRules();
        if (!RULES.containsKey(temp + ".previousOpac")) {
            RULES.setProperty(temp + ".previousOpac", Boolean.toString(previous.pvpAllowed()));
            RULES.setProperty(temp + ".previousProtection", Boolean.toString(getBoolean(id, "playerProtection", true)));
        }
        // Allowing PvP means turning player protection off, so the stored protection is the
        // inverse of allowed.
        RULES.setProperty(key(id, "playerProtection"), Boolean.toString(!allowed));
        RULES.setProperty(temp + ".expires", Instant.now().plus(duration).toString());
        try {
            save();
            return null;
        } catch (IOException error) {
            // A failed save puts OPAC and the rules in memory back to their earlier state before the
            // error is rethrown.
            OpacPvpIntegration.setPvpAllowed(server, id, previous.pvpAllowed());
            restoreRules(before);
            throw error;
        }
    }

    /**
     * Returns the stored expiry as an ISO-8601 instant, or "none". Expiring first means an
     * override that is past due and cleared without error reports "none".
     */
    public static synchronized String temporaryStatus(MinecraftServer server, String subclaimId, String setting) {
        load(server);
        if ("pvp".equals(setting)) expireTemporaryPvp(server, subclaimId); else expireTemporary(server, subclaimId, setting);
        String expiry = RULES.getProperty(temporaryKey(normalize(subclaimId), setting) + ".expires");
        return expiry == null ? "none" : expiry;
    }

    /**
     * Copies the current rules file to the undo file. When no rules file exists it writes the
     * in-memory rules instead, so an undo still has a file to restore.
     */
    static synchronized void checkpointSafeSpawn(MinecraftServer server) throws IOException {
        load(server);
        Path backup = server.getWorldPath(LevelResource.ROOT).resolve("safespawn-rules.undo.properties");
        if (Files.isRegularFile(loadedPath)) Files.copy(loadedPath, backup, StandardCopyOption.REPLACE_EXISTING);
        else try (OutputStream output = Files.newOutputStream(backup)) { RULES.store(output, "Safe Spawn empty runtime-rules undo point"); }
    }

    /**
     * Returns false when there is no checkpoint. Deleting the backup makes each checkpoint usable
     * once, and clearing loadedPath makes load reread the restored file instead of keeping the
     * stale cache.
     */
    static synchronized boolean undoSafeSpawn(MinecraftServer server) throws IOException {
        load(server);
        Path backup = server.getWorldPath(LevelResource.ROOT).resolve("safespawn-rules.undo.properties");
        if (!Files.isRegularFile(backup)) return false;
        Files.copy(backup, loadedPath, StandardCopyOption.REPLACE_EXISTING);
        Files.delete(backup);
        loadedPath = null;
        load(server);
        return true;
    }

    /**
     * The export is a copy of the current rules plus whatever OPAC data appendExport adds.
     * Files.newOutputStream truncates an existing export of the same name.
     */
    public static synchronized Path exportRules(MinecraftServer server, String name) throws IOException {
        load(server);
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("safespawn-exports");
        Files.createDirectories(dir);
        Path output = dir.resolve(CommandInputs.validateExportName(name) + ".properties");
        Properties exported = new Properties();
        exported.putAll(RULES);
        OpacAdminIntegration.appendExport(server, exported);
        try (OutputStream stream = Files.newOutputStream(output)) {
            exported.store(stream, "Safe Spawn and OPAC exported profiles");
        }
        return output;
    }

    /**
     * Does not touch the rules cache. It returns export names without the ".properties" suffix in
     * directory listing order, or an empty set when the directory is absent.
     */
    public static synchronized Set<String> listExports(MinecraftServer server) throws IOException {
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("safespawn-exports");
        if (!Files.isDirectory(dir)) return Collections.emptySet();
        Set<String> names = new LinkedHashSet<>();
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(p -> p.getFileName().toString().endsWith(".properties"))
                    .forEach(p -> names.add(p.getFileName().toString().replaceFirst("\\.properties$", "")));
        }
        return Collections.unmodifiableSet(names);
    }

    public static synchronized int previewImport(MinecraftServer server, String name) throws IOException {
        load(server); Properties imported = readExport(server, name); int changed = 0;
        // The compared keys are all current keys plus the export's non-"opac." keys. A key present
        // on only one side counts because the other side is null. For example, rules {a=1,b=2} and
        // export {a=1,c=3} give 2.
        Set<Object> keys = new LinkedHashSet<>(RULES.keySet());
        for (Object key : imported.keySet()) if (!String.valueOf(key).startsWith("opac.")) keys.add(key);
        for (Object key : keys) if (!Objects.equals(RULES.get(key), imported.get(key))) changed++;
        // OPAC's own count is added only when this call with true reports success.
        OpacAdminIntegration.Result opac = OpacAdminIntegration.importExport(server, imported, true);
        return changed + (opac.success() ? opac.changed() : 0);
    }

    public static synchronized int importRules(MinecraftServer server, String name) throws IOException {
        // The preview supplies the count and fails early with an IOException when the export is
        // missing.
        int changed = previewImport(server, name);
        Properties imported = readExport(server, name);
        ClaimRuleTransaction.Result result = ClaimRuleTransaction.execute(server, () -> {
            RULES.clear();
            // Every local rule is replaced, and "opac." keys are left to OpacAdminIntegration
            // rather than stored in the rules file.
            for (String key : imported.stringPropertyNames()) if (!key.startsWith("opac.")) RULES.setProperty(key, imported.getProperty(key));
            save();
            OpacAdminIntegration.Result opac = OpacAdminIntegration.importExport(server, imported, false);
            return opac.success() ? ClaimRuleTransaction.Result.success(changed, opac.message())
                    : ClaimRuleTransaction.Result.failure(opac.message());
        });
        // An OPAC failure reported through the transaction reaches the caller as an IOException
        // carrying its message.
        if (!result.success()) throw new IOException(result.message());
        return changed;
    }

    /**
     * Looks up the subclaim's own key, then main's key, then the default. For example, subclaim
     * "north" without mobSpawnAllowed and main.mobSpawnAllowed=true gives true. Any text other
     * than a case-insensitive "true" parses as false.
     */
    private static boolean getBoolean(String subclaimId, String setting, boolean defaultValue) {
        String id = normalize(subclaimId);
        String value = RULES.getProperty(key(id, setting));
        if (value != null) return Boolean.parseBoolean(value);
        if (!MAIN.equals(id)) {
            String mainValue = RULES.getProperty(key(MAIN, setting));
            if (mainValue != null) return Boolean.parseBoolean(mainValue);
        }
        return defaultValue;
    }

    /**
     * Not synchronized itself, and every caller shown holds the class lock.
     */
    private static void set(MinecraftServer server, String subclaimId, String setting, boolean value) throws IOException {
        load(server);
        RULES.setProperty(key(normalize(subclaimId), setting), Boolean.toString(value));
        save();
    }

    /**
     * The key is used as given rather than built through key(), and an absent key yields "".
     */
    static synchronized String property(MinecraftServer server, String key) {
        load(server);
        return RULES.getProperty(key, "");
    }

    static synchronized void writeList(MinecraftServer server, String key, Set<String> values) throws IOException {
        load(server);
        // An empty set removes the key rather than storing an empty string. Otherwise values are
        // joined with commas in the set's iteration order.
        if (values.isEmpty()) RULES.remove(key);
        else RULES.setProperty(key, String.join(",", values));
        save();
    }

    // Writes to a temporary file, syncs it to disk, then replaces the rules file (atomically where supported).
    private static void save() throws IOException {
        // For example, safespawn-rules.properties is written first as
        // safespawn-rules.properties.tmp in the same directory, which keeps the move on one file
        // system.
        Path temp = loadedPath.resolveSibling(loadedPath.getFileName() + ".tmp");
        Files.createDirectories(loadedPath.getParent());
        try (OutputStream output = Files.newOutputStream(temp)) {
            RULES.store(output, "Safe Spawn runtime claim rules");
        }
        try (java.nio.channels.FileChannel channel = java.nio.channels.FileChannel.open(
                temp, java.nio.file.StandardOpenOption.WRITE)) {
            // Forcing content and metadata to disk before the move means the replaced file never
            // holds data that is still only in OS buffers.
            channel.force(true);
        }
        try {
            Files.move(temp, loadedPath,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (java.nio.file.AtomicMoveNotSupportedException ignored) {
            // A plain replacing move is used when the file system cannot move atomically.
            Files.move(temp, loadedPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Properties readExport(MinecraftServer server, String name) throws IOException {
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("safespawn-exports")
                .resolve(CommandInputs.validateExportName(name) + ".properties");
        // The error message uses the name as the caller gave it.
        if (!Files.isRegularFile(file)) throw new IOException("Export '" + name + "' does not exist.");
        Properties imported = new Properties();
        try (InputStream input = Files.newInputStream(file)) { imported.load(input); }
        return imported;
    }

    /**
     * Does nothing until the expiry instant has passed. It then restores the recorded value, or
     * removes the key so lookups fall back to main or the default.
     */
    private static void expireTemporary(MinecraftServer server, String subclaimId, String setting) {
        String id = normalize(subclaimId);
        String temp = temporaryKey(id, setting);
        String expires = RULES.getProperty(temp + ".expires");
        if (expires == null) {
            return;
        }

        Properties before = copyRules();
        try {
            // A malformed timestamp throws a RuntimeException here, which the catch below logs.
            // The expires entry stays, so every later read retries.
            if (Instant.now().isBefore(Instant.parse(expires))) {
                return;
            }

            String previous = RULES.getProperty(temp + ".previous");
            if (previous == null) {
                RULES.remove(key(id, setting));
            } else {
                RULES.setProperty(key(id, setting), previous);
            }

            RULES.remove(temp + ".expires");
            RULES.remove(temp + ".previous");
            save();
        } catch (IOException | RuntimeException error) {
            // Rolling back the cache keeps memory matching the file when save fails partway.
            restoreRules(before);
            LOGGER.error("Failed to expire temporary Safe Spawn rule {} for {}; it will be retried", setting, id, error);
        }
    }

    /**
     * OPAC is restored first. If OPAC refuses, nothing local changes and the entry stays for a
     * retry on the next read.
     */
    private static void expireTemporaryPvp(MinecraftServer server, String subclaimId) {
        String id = normalize(subclaimId);
        String temp = temporaryKey(id, "pvp");
        String expires = RULES.getProperty(temp + ".expires");
        if (expires == null) return;
        Properties before = copyRules();
        try {
            if (Instant.now().isBefore(Instant.parse(expires))) return;
            // A missing previousOpac value is treated as false.
            boolean previousOpac = Boolean.parseBoolean(RULES.getProperty(temp + ".previousOpac", "false"));
            OpacPvpIntegration.Result restored = OpacPvpIntegration.setPvpAllowed(server, id, previousOpac);
            if (!restored.success()) {
                LOGGER.error("Failed to restore expired temporary PvP for {}: {}; it will be retried", id, restored.error());
                return;
            }
            String previousProtection = RULES.getProperty(temp + ".previousProtection");
            if (previousProtection == null) RULES.remove(key(id, "playerProtection"));
            else RULES.setProperty(key(id, "playerProtection"), previousProtection);
            RULES.remove(temp + ".expires");
            RULES.remove(temp + ".previousOpac");
            RULES.remove(temp + ".previousProtection");
            save();
        } catch (IOException | RuntimeException error) {
            restoreRules(before);
            LOGGER.error("Failed to finish expired temporary PvP restoration for {}; it will be retried", id, error);
        }
    }

    /**
     * For example, temporaryKey("main", "pvp") gives "temporary.main.pvp".
     */
    private static String temporaryKey(String id, String setting) {
        return "temporary." + key(id, setting);
    }

    /**
     * Reads into a separate Properties first, so a failed read leaves RULES and loadedPath
     * untouched and the next call tries again. A missing file counts as loaded with empty rules.
     */
    private static void load(MinecraftServer server) {
        Path path = server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
        if (path.equals(loadedPath)) return;
        Properties candidate = new Properties();
        if (!Files.isRegularFile(path)) { RULES.clear(); loadedPath = path; return; }
        try (InputStream input = Files.newInputStream(path)) {
            candidate.load(input);
            RULES.clear();
            RULES.putAll(candidate);
            loadedPath = path;
        } catch (IOException error) {
            LOGGER.error("Failed to load Safe Spawn runtime rules from {}; existing in-memory rules were preserved", path, error);
        }
    }

    /**
     * A shallow copy is enough because keys and values are immutable strings.
     */
    private static Properties copyRules() {
        Properties copy = new Properties();
        copy.putAll(RULES);
        return copy;
    }

    private static void restoreRules(Properties snapshot) {
        RULES.clear();
        RULES.putAll(snapshot);
    }

    /**
     * For example, id "main" gives "main.mobSpawnAllowed", while id "ab" gives
     * "subclaim.YWI.mobSpawnAllowed".
     */
    private static String key(String id, String setting) {
        if (MAIN.equals(id)) {
            return "main." + setting;
        }

        // Subclaim ids are Base64url-encoded so they are safe to use inside property keys.
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(id.getBytes(StandardCharsets.UTF_8));
        return "subclaim." + encoded + "." + setting;
    }

    static String itemKey(String scope) {
        // For example, a null or blank scope becomes "global", which is not main, so its key uses
        // the encoded subclaim form.
        return "itemBlacklist." + key(normalizeScope(scope), "items");
    }

    static String carryOnKey(String scope) {
        return "carryOnBlacklist." + key(normalizeScope(scope), "entities");
    }

    /**
     * Unlike normalize, "main" is not matched case-insensitively here, so only a scope that trims
     * and lowercases to "main" gets the main-style key.
     */
    private static String normalizeScope(String scope) {
        if (scope == null || scope.isBlank()) return "global";
        return scope.trim().toLowerCase(Locale.ROOT);
    }

    private static String normalize(String id) {
        // For example, " North " becomes "north", and "MAIN", "" or null becomes main.
        return id == null || id.isBlank() || MAIN.equalsIgnoreCase(id.trim()) ? MAIN : id.trim().toLowerCase(Locale.ROOT);
    }
}
