/*
 * Runs the mod's safespawn pvp, opac, config and undo commands as the console on a fresh server
 * per test, then checks the command's int result, the OPAC server-claim config for main and its
 * subclaims, and the mod's own ServerClaimRules. The base class's run() gives -1 when the
 * dispatcher refuses a line, and said() reads the console's latest feedback, so a check on said()
 * only holds right after the run() it belongs to. A result of 0 comes with a "No changes were
 * kept" message wherever the message is checked.
 */
package com.fendafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendafen.rules.ServerClaimRules;

import java.util.List;

import org.junit.jupiter.api.Test;
import xaero.pac.common.server.player.config.api.IPlayerConfigOptionSpecAPI;
import xaero.pac.common.server.player.config.api.PlayerConfigOptions;

class OpacCommandsTest extends ServerTestBase {
    /**
     * The OPAC option checked throughout: true keeps players in claimed chunks safe from other
     * players, so false is what status reports as "OPAC allows PvP: YES".
     */
    private static final IPlayerConfigOptionSpecAPI<Boolean> PVP_PROTECTION =
            PlayerConfigOptions.PROTECT_CLAIMED_CHUNKS_PLAYERS_FROM_PLAYERS;

    @Test
    void pvpSwitchesOpacAndProtectionTogetherAndTimedPvpRestoresBoth() throws Exception {
        serverConfig().createSubConfig("arena");
        // Turning PvP on for a subclaim writes false into that subclaim's own option, and status
        // shows the mod's protection switched OFF along with it.
        assertEquals(2, run("safespawn pvp on subclaim arena"));
        assertEquals(false, serverConfig().getSubConfig("arena").getRaw(PVP_PROTECTION));
        assertEquals(1, run("safespawn pvp status subclaim arena"));
        assertEquals("PvP for OPAC subclaim 'arena': ON (OPAC allows PvP: YES, Safe Spawn protection: OFF).", said());
        // A subclaim that was never created is refused with 0.
        assertEquals(0, run("safespawn pvp status subclaim nowhere"));

        assertEquals(2, run("safespawn pvp on for 1s"));
        assertEquals(false, serverConfig().getRaw(PVP_PROTECTION));
        // The timed form applies at once; sleeping 1100 ms leaves a margin past the one-second
        // window, after which the option is back to true and Safe Spawn protection is ON again.
        Thread.sleep(1100);
        assertEquals(1, run("safespawn pvp status"));
        assertEquals("PvP for main server claims: OFF (OPAC allows PvP: NO, Safe Spawn protection: ON).", said());
        assertEquals(true, serverConfig().getRaw(PVP_PROTECTION));
    }

    @Test
    void opacCopyCreatesTheSubConfigWithItsSourcesExplicitValues() {
        // The explicit false on main is what every copy below must carry along.
        serverConfig().tryToSet(PVP_PROTECTION, false);
        assertEquals(2, run("safespawn opac copy main spawn"));
        assertEquals(false, serverConfig().getSubConfig("spawn").getRaw(PVP_PROTECTION));
        // A subclaim can be the source too: lobby gets the false that spawn took from main.
        assertEquals(2, run("safespawn opac copy subclaim spawn lobby"));
        assertEquals(false, serverConfig().getSubConfig("lobby").getRaw(PVP_PROTECTION));
        // Refused here: copying onto main, onto an existing subclaim, and to an over-long id; none
        // of these adds a subclaim, so only spawn and lobby remain, in creation order.
        assertEquals(0, run("safespawn opac copy main main"));
        assertEquals(0, run("safespawn opac copy main lobby"));
        assertEquals("OPAC target subclaim 'lobby' already exists. No changes were kept.", said());
        assertEquals(0, run("safespawn opac copy main this_id_is_far_too_long"));
        assertEquals(List.of("spawn", "lobby"), serverConfig().getSubConfigIds());
    }

    @Test
    void opacExploreOpensTheSubclaimAndAllowsMobSpawning() {
        serverConfig().createSubConfig("wild");
        // Exploring a plain subclaim also turns on the mod's mob spawning there; main and unknown
        // ids give 0.
        assertEquals(7, run("safespawn opac explore wild"));
        assertTrue(ServerClaimRules.isMobSpawnAllowed(server, "wild"));
        assertEquals(6, run("safespawn opac diff main wild"));
        assertEquals(0, run("safespawn opac explore main"));
        assertEquals(0, run("safespawn opac explore nowhere"));

        // With spawnersFriendly barred from subconfigs, both results drop by one against wild
        // (preview 6 to 5, explore 7 to 6), yet mob spawning still gets switched on.
        serverConfig().disallowInSubConfigs("claims.protection.exceptions.spawnersFriendly");
        serverConfig().createSubConfig("cave");
        assertEquals(5, run("safespawn opac preview explore cave"));
        assertEquals(6, run("safespawn opac explore cave"));
        assertTrue(ServerClaimRules.isMobSpawnAllowed(server, "cave"));
    }

    @Test
    void opacPreviewsReportWithoutSaving() {
        serverConfig().tryToSet(PVP_PROTECTION, false);
        serverConfig().createSubConfig("wild");
        // A preview copy reports a result but creates no subclaim.
        assertEquals(2, run("safespawn opac preview copy main lobby"));
        assertNull(serverConfig().getSubConfig("lobby"));
        // An id containing a dot is refused even in a preview.
        assertEquals(0, run("safespawn opac preview copy subclaim wild bad.id"));
        assertEquals(6, run("safespawn opac preview explore wild"));
        // The assertion message prints the whole feedback line if the ending differs.
        assertTrue(said().endsWith("Safe Spawn mob spawning: OFF -> ON. Nothing was saved."), said());
        assertFalse(ServerClaimRules.isMobSpawnAllowed(server, "wild"));
        // wild still matches main, the same diff result seen after an explore is undone.
        assertEquals(1, run("safespawn opac diff main wild"));
    }

    @Test
    void opacDiffListsTheDifferingEffectiveValues() {
        // Only arena overrides the option, so it is the one key that differs, with main's
        // effective value being true.
        serverConfig().createSubConfig("arena").tryToSet(PVP_PROTECTION, false);
        serverConfig().createSubConfig("shop");
        assertEquals(2, run("safespawn opac diff main arena"));
        assertEquals("OPAC diff 'main' vs 'arena': 1 effective setting(s) differ. "
                + "Preview: claims.protection.playersFromPlayers: true -> false.", said());
        // shop has no values of its own, so it differs from arena just as main does.
        assertEquals(2, run("safespawn opac diff subclaim shop arena"));
        assertEquals(0, run("safespawn opac diff subclaim shop nowhere"));
    }

    @Test
    void configExportCarriesOpacValuesAndImportRecreatesThem() {
        // The export captures spawn's explicit false, the explore changes and main's mob spawning
        // ON; spawn is then removed and mob spawning turned off, so the import has both to bring
        // back.
        serverConfig().createSubConfig("spawn").tryToSet(PVP_PROTECTION, false);
        run("safespawn opac explore spawn");
        run("safespawn mobspawn on");
        assertEquals(1, run("safespawn config export spawnmap"));
        serverConfig().removeSubConfig("spawn");
        run("safespawn mobspawn off");
        // The preview reports the same 8 as the real import but leaves spawn absent.
        assertEquals(8, run("safespawn config preview import spawnmap"));
        assertNull(serverConfig().getSubConfig("spawn"));
        assertEquals(8, run("safespawn config import spawnmap"));
        assertEquals(false, serverConfig().getSubConfig("spawn").getRaw(PVP_PROTECTION));
        assertEquals(7, run("safespawn opac diff main spawn"));
        // Import also brings back main's mob spawning, which was turned off after the export.
        assertTrue(ServerClaimRules.isMobSpawnAllowed(server, "main"));
    }

    @Test
    void undoRestoresOpacAndTheRulesTogether() {
        // With nothing set on main, copy returns 1 (it returned 2 when main held the explicit
        // false); undo then deletes lobby.
        assertEquals(1, run("safespawn opac copy main lobby"));
        assertEquals(3, run("safespawn undo"));
        assertNull(serverConfig().getSubConfig("lobby"));

        run("safespawn pvp on");
        run("safespawn undo");
        // Undo clears the option back to unset (null), not to true, and the mod's player
        // protection returns.
        assertNull(serverConfig().getRaw(PVP_PROTECTION));
        assertTrue(ServerClaimRules.isPlayerProtectionEnabled(server, "main"));

        serverConfig().createSubConfig("wild");
        run("safespawn opac explore wild");
        run("safespawn undo");
        // Undoing explore leaves wild matching main again and its mob spawning off.
        assertEquals(1, run("safespawn opac diff main wild"));
        assertFalse(ServerClaimRules.isMobSpawnAllowed(server, "wild"));

        // A refused pvp change keeps nothing and leaves the existing wild subclaim in place.
        assertEquals(0, run("safespawn pvp on subclaim nowhere"));
        assertEquals("OPAC server subclaim 'nowhere' does not exist. No changes were kept.", said());
        assertNotNull(serverConfig().getSubConfig("wild"));
    }

    @Test
    void subclaimIdsAndExportNamesAreSuggested() throws Exception {
        for (String id : List.of("spawn", "arena", "shop")) {
            serverConfig().createSubConfig(id);
        }
        // Suggestions keep creation order and are filtered by the typed prefix: 's' drops arena,
        // while an empty last word offers all three.
        assertEquals(List.of("spawn", "shop"), MOD.dispatcher().getCompletionSuggestions("safespawn status subclaim s", console));
        assertEquals(List.of("spawn", "arena", "shop"), MOD.dispatcher().getCompletionSuggestions("safespawn opac diff main ", console));
        run("safespawn config export spawnmap");
        run("safespawn config export lobby");
        // Only exports are offered for import; lobby is left out because it does not start with
        // 'sp'.
        assertEquals(List.of("spawnmap"), MOD.dispatcher().getCompletionSuggestions("safespawn config import sp", console));
    }
}
