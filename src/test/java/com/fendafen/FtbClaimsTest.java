/*
 * Checks the FTB Teams and FTB Chunks side of claim handling. A team created as a server team
 * named "Server" and a party named "Guild Hall" each claim one chunk in a static block. The tests
 * read back how each chunk is classified through /safespawn inspect. The server team is looked up
 * by serverTeamName when a ServerStartedEvent is posted, so restart() sets the name and then posts
 * that event. Server-team chunks follow the main rule for spawns and protection, other teams'
 * chunks follow the player-claim settings, and an OPAC server claim over the same chunk brings its
 * own subclaim rule.
 */
package com.fendafen;

import static net.minecraft.world.entity.MobSpawnType.NATURAL;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendafen.config.FendaFenConfig;

import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import org.junit.jupiter.api.Test;
import tschipp.carryon.events.EntityPickupEvent;
import xaero.pac.common.server.player.config.PlayerConfig;

/** FTB claims are global to the test run, so these tests use chunks from x = 50 on, which no other test uses. */
class FtbClaimsTest extends ServerTestBase {
    private static final FendaFenConfig CONFIG = FendaFenConfig.INSTANCE;
    /**
     * The last argument marks the team type; "Guild Hall" below is created as a party, so it is
     * refused as server team while requireServerTeamType is on.
     */
    private static final Team SERVER_TEAM = FTBTeamsAPI.api().getManager().createTeam("Server", UUID.randomUUID(), true);
    private static final Team GUILD = FTBTeamsAPI.api().getManager().createTeam("Guild Hall", UUID.randomUUID(), false);

    static {
        // Claimed once for the whole class, since FTB claims outlive each test.
        claim(50, 50, SERVER_TEAM);
        claim(51, 50, GUILD);
    }

    private static void claim(int chunkX, int chunkZ, Team team) {
        FTBChunksAPI.api().getManager().claim(new ChunkDimPos(Level.OVERWORLD, chunkX, chunkZ), team);
    }

    /**
     * Places a level-2 player in the chunk and returns the first line of the inspect report, which
     * names the claim kind.
     */
    private String claimAt(int chunkX, int chunkZ) {
        CommandSourceStack source = at(new ServerPlayer(level, 2), chunkX, chunkZ).createCommandSourceStack();
        run(source, "safespawn inspect");
        return source.getFeedback().get(0);
    }

    private void restart(String serverTeamName) {
        set(CONFIG.serverTeamName, serverTeamName);
        post(new ServerStartedEvent(server));
    }

    @Test
    void theServerTeamIsResolvedByNameAtServerStart() throws Exception {
        assertTrue(claimAt(50, 50).startsWith("Safe Spawn inspect: FTB server claim at chunk 50,50; rule=main;"));
        assertTrue(claimAt(51, 50).startsWith("Safe Spawn inspect: FTB player claim at chunk 51,50; rule=main;"));
        // Pointing the name at the guild leaves chunk 51,50 a player claim while the server team
        // type is still required.
        restart("guild_hall");
        assertTrue(claimAt(51, 50).contains("FTB player claim"));
        set(CONFIG.requireServerTeamType, false);
        // With the type check off, "GUILD HALL" matches ignoring case. The guild becomes the
        // server team, and the old server team's chunk becomes a player claim.
        restart("GUILD HALL");
        assertTrue(claimAt(51, 50).contains("FTB server claim"));
        assertTrue(claimAt(50, 50).contains("FTB player claim"));
        // A blank name turns matching off and logs that it did.
        restart(" ");
        assertTrue(claimAt(51, 50).contains("FTB player claim"));
        assertTrue(log().contains("serverTeamName is empty; FTB server team matching disabled."));
        restart("Nobody");
        assertTrue(claimAt(50, 50).contains("FTB player claim"));
        assertTrue(log().contains("No FTB team matched serverTeamName='Nobody'."));
    }

    @Test
    void hostileSpawnsFollowTheMainRulesInServerTeamChunksAndThePlayerRulesElsewhere() {
        // The server-team chunk blocks like a server claim, while the guild's chunk waits for
        // player-claim blocking.
        assertTrue(spawnCancelled(zombie(50, 50), NATURAL));
        assertFalse(spawnCancelled(zombie(51, 50), NATURAL));
        set(CONFIG.enablePlayerClaimSpawnBlocking, true);
        assertTrue(spawnCancelled(zombie(51, 50), NATURAL));
        set(CONFIG.enableFtbPlayerClaims, false);
        assertFalse(spawnCancelled(zombie(51, 50), NATURAL));

        // Server-team chunks follow the main rule, so main ON lets the spawn through.
        run("safespawn mobspawn on");
        assertFalse(spawnCancelled(zombie(50, 50), NATURAL));
        run("safespawn mobspawn off");
        set(CONFIG.enableFtbChunksClaims, false);
        assertFalse(spawnCancelled(zombie(50, 50), NATURAL));
        set(CONFIG.enableFtbChunksClaims, true);
        // An OPAC server claim with sub-config "spawn" over the same chunk makes that subclaim's
        // rule decide.
        claim(50, 50, PlayerConfig.SERVER_CLAIM_UUID, serverConfig().createSubConfig("spawn").getSubIndex());
        run("safespawn mobspawn on subclaim spawn");
        assertFalse(spawnCancelled(zombie(50, 50), NATURAL));
    }

    @Test
    void playersInServerTeamChunksAreProtectedUnderTheMainRule() {
        ServerPlayer player = at(new ServerPlayer(level, 0), 50, 50);
        assertTrue(post(new LivingIncomingDamageEvent(player)).isCanceled());
        // The guild's chunk gives no protection.
        assertFalse(post(new LivingIncomingDamageEvent(at(new ServerPlayer(level, 0), 51, 50))).isCanceled());
        run("safespawn protection off");
        assertFalse(post(new LivingIncomingDamageEvent(player)).isCanceled());
    }

    @Test
    void itemsAndPickupsAreBlockedInFtbClaimsExceptForTheClaimingTeamsOwner() {
        // The main list applies in the server team's chunk.
        run("safespawn blacklist add main minecraft:tnt");
        run("safespawn carryon add global minecraft:cow");
        ServerPlayer visitor = at(new ServerPlayer(level, 0), 50, 50);
        visitor.setMainHandItem(new ItemStack(Items.TNT));
        assertTrue(post(new PlayerInteractEvent.RightClickItem(visitor)).isCanceled());
        // at() moves the same player to the guild's chunk, where the main list does not apply.
        assertFalse(post(new PlayerInteractEvent.RightClickItem(at(visitor, 51, 50))).isCanceled());

        ServerPlayer owner = at(new ServerPlayer(level, 0), 52, 50);
        // A team created with the owner as its owner, so the owner bypass covers this chunk.
        claim(52, 50, FTBTeamsAPI.api().getManager().createTeam("Farm " + owner.getUUID(), owner.getUUID(), false));
        Mob cow = at(new Mob(EntityType.COW, level), 52, 50);
        assertTrue(post(new EntityPickupEvent(visitor, cow)).isCanceled());
        assertFalse(post(new EntityPickupEvent(owner, cow)).isCanceled());
        set(CONFIG.playerClaimOwnerBypass, false);
        // With the bypass off, the owner is refused like anyone else.
        assertTrue(post(new EntityPickupEvent(owner, cow)).isCanceled());
    }
}
