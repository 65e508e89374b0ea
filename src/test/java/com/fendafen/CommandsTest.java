/*
 * Drives the /safespawn command tree from the console and from players at set permission levels.
 * It checks each command's exact integer result and reads stored rules back through
 * ServerClaimRules and ClaimBlacklistRules. Loading, help and status text, mob-spawn and
 * protection switches with timed overrides, both blacklists, export and import, undo and the two
 * permission tiers are all covered. A result of 0 marks a refused command, and -1 marks a source
 * whose permission level is too low.
 */
package com.fendafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendafen.config.FendaFenConfig;
import com.fendafen.rules.ClaimBlacklistRules;
import com.fendafen.rules.ServerClaimRules;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.config.ModConfig;
import org.junit.jupiter.api.Test;

class CommandsTest extends ServerTestBase {
    @Test
    void loadingRegistersTheConfigTheIntegrationsAndTheCommands() throws Exception {
        // The mod's SERVER config must be this class's SPEC.
        assertSame(FendaFenConfig.SPEC, MOD.container().getConfigSpec(ModConfig.Type.SERVER));
        String log = log();
        for (String line : List.of("Safe Spawn loaded (NeoForge 1.21.1, server-side only).",
                "Open Parties and Claims integration enabled.", "FTB Teams + FTB Chunks integration enabled.",
                "Carry On pickup protection registered.")) {
            assertTrue(log.contains(line), line);
        }
        // A bare /safespawn reports the main rule.
        assertEquals(1, run("safespawn"));
        assertEquals("Safe Spawn main server claims: mob spawning OFF, damage/hunger/thirst/temperature protection ON.", said());
    }

    @Test
    void helpListsTheCommands() {
        assertEquals(1, run("safespawn help"));
        assertTrue(console.getFeedback().get(0).startsWith("Safe Spawn help: /safespawn status, inspect"));
    }

    @Test
    void statusShowsASubclaimInheritingMainUntilItHasItsOwnValue() {
        // Sets main to ON while "spawn" has no value of its own, so the subclaim's status shows ON
        // as well.
        run("safespawn mobspawn on");
        assertEquals(1, run("safespawn status subclaim spawn"));
        assertEquals("Safe Spawn OPAC subclaim 'spawn': mob spawning ON, damage/hunger/thirst/temperature protection ON.", said());
        run("safespawn mobspawn off subclaim spawn");
        run("safespawn status subclaim spawn");
        assertTrue(said().contains("mob spawning OFF"));
    }

    @Test
    void mobspawnSwitchesAndTimedOverridesRestoreTheFirstEarlierValue() throws Exception {
        // Switching the subclaim on leaves main off.
        assertEquals(2, run("safespawn mobspawn on subclaim spawn"));
        assertTrue(ServerClaimRules.isMobSpawnAllowed(server, "spawn"));
        assertFalse(ServerClaimRules.isMobSpawnAllowed(server, "main"));
        // Two overlapping one-second overrides: when they expire, main goes back to OFF, its value
        // before the first override.
        assertEquals(2, run("safespawn mobspawn on for 1s"));
        assertEquals(2, run("safespawn mobspawn on for 1s"));
        assertTrue(ServerClaimRules.isMobSpawnAllowed(server, "main"));
        // Waits just past the one-second expiry.
        Thread.sleep(1100);
        assertFalse(ServerClaimRules.isMobSpawnAllowed(server, "main"));
        // Zero, the compound 1h30m and 366d are all refused, and main stays off.
        for (String duration : List.of("0s", "1h30m", "366d")) {
            assertEquals(0, run("safespawn mobspawn on for " + duration), duration);
        }
        assertFalse(ServerClaimRules.isMobSpawnAllowed(server, "main"));
    }

    @Test
    void protectionSwitchesAndTimedOverridesRestore() throws Exception {
        assertEquals(2, run("safespawn protection off"));
        assertFalse(ServerClaimRules.isPlayerProtectionEnabled(server, "main"));
        assertEquals(2, run("safespawn protection on subclaim spawn for 1s"));
        assertTrue(ServerClaimRules.isPlayerProtectionEnabled(server, "spawn"));
        Thread.sleep(1100);
        assertFalse(ServerClaimRules.isPlayerProtectionEnabled(server, "spawn"));
    }

    @Test
    void blacklistAddsListsRemovesAndClearsItems() {
        assertEquals(2, run("safespawn blacklist add global buckets"));
        assertEquals(2, run("safespawn blacklist add main #minecraft:creeper_igniters"));
        // The id is stored lower-cased, so the next add is a duplicate and returns 1.
        assertEquals(2, run("safespawn blacklist add main Minecraft:TNT"));
        assertEquals(1, run("safespawn blacklist add main minecraft:tnt"));
        assertEquals(2, run("safespawn blacklist add subclaim spawn minecraft:stone"));
        // An unknown item, an unknown tag and an id without a namespace are refused.
        for (String refused : List.of("minecraft:no_such_item", "#minecraft:no_such_tag", "stone")) {
            assertEquals(0, run("safespawn blacklist add global " + refused), refused);
        }
        assertEquals(2, run("safespawn blacklist list global"));
        // The "buckets" shorthand is listed as *:*_bucket.
        assertEquals("all claims item blacklist: *:*_bucket", said());
        assertEquals(2, run("safespawn blacklist remove subclaim spawn minecraft:stone"));
        assertEquals(Set.of(), ClaimBlacklistRules.getItems(server, "spawn"));
        // Clearing main leaves the global list untouched.
        assertEquals(3, run("safespawn blacklist clear main"));
        assertEquals(Set.of(), ClaimBlacklistRules.getItems(server, "main"));
        assertEquals(Set.of("*:*_bucket"), ClaimBlacklistRules.getItems(server, "global"));
    }

    @Test
    void carryOnListTakesEntitiesAndNamespaces() {
        assertEquals(2, run("safespawn carryon add global minecraft:cow"));
        // A whole namespace can be listed with :*.
        assertEquals(2, run("safespawn carryon add main customnpcs:*"));
        assertEquals(2, run("safespawn carryon add subclaim spawn minecraft:zombie"));
        // An unknown entity, a bare name and a partial wildcard are refused.
        for (String refused : List.of("minecraft:dragon", "cow", "minecraft:co*")) {
            assertEquals(0, run("safespawn carryon add main " + refused), refused);
        }
        assertEquals(2, run("safespawn carryon list main"));
        assertEquals("main server claim Carry On blacklist: customnpcs:*", said());
        assertEquals(2, run("safespawn carryon remove global minecraft:cow"));
        assertEquals(Set.of(), ClaimBlacklistRules.getCarryOnEntities(server, "global"));
        assertEquals(Set.of("minecraft:zombie"), ClaimBlacklistRules.getCarryOnEntities(server, "spawn"));
    }

    @Test
    void configExportsListsPreviewsAndImportsTheRules() {
        run("safespawn mobspawn on");
        // The name is saved lower-cased under safespawn-exports, and the live rules file exists in
        // the world folder as well.
        assertEquals(1, run("safespawn config export Spawn_Map"));
        assertTrue(Files.isRegularFile(world.resolve("safespawn-exports/spawn_map.properties")));
        assertTrue(Files.isRegularFile(world.resolve("safespawn-rules.properties")));
        // A name with a slash is refused.
        assertEquals(0, run("safespawn config export bad/name"));
        assertEquals(2, run("safespawn config list"));
        assertEquals("Safe Spawn exports: spawn_map", said());
        run("safespawn mobspawn off");
        run("safespawn protection off");
        // A preview reports the import but changes no rule.
        assertEquals(3, run("safespawn config preview import spawn_map"));
        assertFalse(ServerClaimRules.isMobSpawnAllowed(server, "main"));
        // The import restores both mob spawning and protection to their exported values.
        assertEquals(3, run("safespawn config import spawn_map"));
        assertTrue(ServerClaimRules.isMobSpawnAllowed(server, "main"));
        assertTrue(ServerClaimRules.isPlayerProtectionEnabled(server, "main"));
        assertEquals(0, run("safespawn config import missing"));
        assertEquals("Export 'missing' does not exist.", said());
    }

    @Test
    void undoRestoresTheRulesOnce() {
        run("safespawn blacklist add global minecraft:tnt");
        assertEquals(2, run("safespawn undo"));
        assertEquals(Set.of(), ClaimBlacklistRules.getItems(server, "global"));
        // The second undo has nothing left, so a change is undone only once.
        assertEquals(0, run("safespawn undo"));
        assertEquals("There is no Safe Spawn or OPAC change to undo.", said());
    }

    @Test
    void readersRunStatusButOnlyWritersChangeRules() {
        // Level 2 can read status and export lists but cannot change rules.
        CommandSourceStack reader = new ServerPlayer(level, 2).createCommandSourceStack();
        assertEquals(1, run(reader, "safespawn status"));
        assertEquals(1, run(reader, "safespawn config list"));
        assertEquals(-1, run(reader, "safespawn mobspawn on"));
        assertEquals(-1, run(reader, "safespawn blacklist add global minecraft:tnt"));
        // Level 1 cannot even read status.
        assertEquals(-1, run(new ServerPlayer(level, 1).createCommandSourceStack(), "safespawn status"));
        // Level 3 can change rules; the console then switches mob spawning back off.
        assertEquals(2, run(new ServerPlayer(level, 3).createCommandSourceStack(), "safespawn mobspawn on"));
        assertEquals(2, run("safespawn mobspawn off"));
    }
}
