/*
 * Exercises the mod's event handlers on the test server from ServerTestBase. The areas covered are
 * hostile spawn blocking, the join check and timed cleanup of hostile mobs, player protection from
 * damage, hunger and temperature, the item and Carry On blacklists, and the inspect report. Each
 * test claims chunks through helper calls, posts NeoForge events and asserts whether they were
 * cancelled. Between assertions it changes config values or runs /safespawn commands, which shows
 * which setting or rule decides each case. Chunk 0,0 serves as the server claim, chunks 1,0 and
 * 2,0 as player claims, and chunks such as 3,3 or 4,4 stay unclaimed.
 */
package com.fendafen;

import static net.minecraft.world.entity.MobSpawnType.NATURAL;
import static net.minecraft.world.entity.MobSpawnType.PATROL;
import static net.minecraft.world.entity.MobSpawnType.SPAWNER;
import static net.minecraft.world.entity.MobSpawnType.SPAWN_EGG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xaero.pac.common.server.player.config.PlayerConfig.SERVER_CLAIM_UUID;

import com.fendafen.config.FendaFenConfig;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.junit.jupiter.api.Test;
import sfiomn.legendarysurvivaloverhaul.common.attachments.TemperatureAttachment;
import sfiomn.legendarysurvivaloverhaul.util.AttachmentUtil;
import tschipp.carryon.events.EntityPickupEvent;
import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.player.data.api.ServerPlayerDataAPI;

class ClaimEventsTest extends ServerTestBase {
    /**
     * Changes made through set() are what the handlers read on the next posted event.
     */
    private static final FendaFenConfig CONFIG = FendaFenConfig.INSTANCE;

    @Test
    void hostileSpawnsAreBlockedInServerClaimsBySpawnType() throws Exception {
        // A new sub-config named "spawn" makes chunk 0,0 resolve to the rule "spawn" instead of
        // "main", as the inspect test's report shows.
        claim(0, 0, SERVER_CLAIM_UUID, serverConfig().createSubConfig("spawn").getSubIndex());
        Monster zombie = zombie(0, 0);
        // Natural-like types, a null spawn type and SPAWNER are all blocked by default, while a
        // spawn egg below is not.
        assertTrue(spawnCancelled(zombie, NATURAL));
        assertTrue(spawnCancelled(zombie, PATROL));
        assertTrue(spawnCancelled(zombie, null));
        assertTrue(spawnCancelled(zombie, SPAWNER));
        assertFalse(spawnCancelled(zombie, SPAWN_EGG));
        // A cow is not hostile, so it passes even inside the claim.
        assertFalse(spawnCancelled(at(new Mob(EntityType.COW, level), 0, 0), NATURAL));
        // Chunk 3,3 is unclaimed.
        assertFalse(spawnCancelled(zombie(3, 3), NATURAL));

        set(CONFIG.logBlockedSpawns, true);
        assertTrue(spawnCancelled(zombie(0, 0), NATURAL));
        // The log line names the coordinates, the dimension and the spawn type.
        assertTrue(log().contains("Blocked hostile spawn (server claim) at [0, 0] in minecraft:overworld (spawnType=NATURAL)"));
        set(CONFIG.blockSpawnerHostileSpawn, false);
        assertFalse(spawnCancelled(zombie, SPAWNER));
        set(CONFIG.blockNaturalHostileSpawn, false);
        assertFalse(spawnCancelled(zombie, NATURAL));
        set(CONFIG.blockNaturalHostileSpawn, true);
        set(CONFIG.opacSubConfigAllowlist, List.of("lobby"));
        // An allowlist that names only "lobby" drops the "spawn" sub-config from the zones.
        assertFalse(spawnCancelled(zombie, NATURAL));
        set(CONFIG.opacSubConfigAllowlist, List.of(" SPAWN "));
        // " SPAWN " still matches the sub-config "spawn", because entries are trimmed and compared
        // ignoring case.
        assertTrue(spawnCancelled(zombie, NATURAL));
        run("safespawn mobspawn on subclaim spawn");
        // The subclaim rule now allows mob spawning, even though the allowlist still makes this
        // chunk a zone.
        assertFalse(spawnCancelled(zombie, NATURAL));
        set(CONFIG.enableOpacServerClaims, false);
        run("safespawn mobspawn off subclaim spawn");
        // With OPAC server claims off, the chunk is no longer a zone, so the spawn passes even
        // after the subclaim is switched back off.
        assertFalse(spawnCancelled(zombie, NATURAL));
        set(CONFIG.enableOpacServerClaims, true);
        set(CONFIG.enabled, false);
        // The master switch overrides every rule above.
        assertFalse(spawnCancelled(zombie, NATURAL));
    }

    @Test
    void hostileSpawnsInPlayerClaimsFollowThePlayerClaimSettings() {
        // Claims chunk 2,0 for a random player UUID, which makes it a player claim.
        claim(2, 0, UUID.randomUUID(), -1);
        Monster zombie = zombie(2, 0);
        // Player claims block nothing until enablePlayerClaimSpawnBlocking is on.
        assertFalse(spawnCancelled(zombie, NATURAL));
        set(CONFIG.enablePlayerClaimSpawnBlocking, true);
        assertTrue(spawnCancelled(zombie, NATURAL));
        // Spawner spawns pass because blockSpawnerHostileSpawnInPlayerClaims defaults to off.
        assertFalse(spawnCancelled(zombie, SPAWNER));
        set(CONFIG.blockNaturalHostileSpawnInPlayerClaims, false);
        assertFalse(spawnCancelled(zombie, NATURAL));
        set(CONFIG.blockSpawnerHostileSpawnInPlayerClaims, true);
        assertTrue(spawnCancelled(zombie, SPAWNER));
        set(CONFIG.allowedSpawnTypesInPlayerClaims, List.of(" Spawner "));
        // Listing " Spawner " exempts SPAWNER spawns even though spawner blocking is now on.
        assertFalse(spawnCancelled(zombie, SPAWNER));
        set(CONFIG.enableOpacPlayerClaims, false);
        assertFalse(spawnCancelled(zombie, NATURAL));
    }

    @Test
    void hostilesAreKeptOutOnJoinAndRemovedByTheTimedCleanup() {
        claim(0, 0, SERVER_CLAIM_UUID, -1);
        // A false result means the zombie's join into the server claim was refused.
        assertFalse(level.addFreshEntity(zombie(0, 0)));
        // Added in unclaimed chunk 4,4 so the join succeeds, then moved to block 8,64,8 inside
        // chunk 0,0, where only the timed cleanup can reach it.
        Monster wanderer = zombie(4, 4);
        assertTrue(level.addFreshEntity(wanderer));
        wanderer.setPos(8, 64, 8);
        set(CONFIG.cleanupIntervalSeconds, 1);
        // Posts up to 30 seconds of ticks at 20 per second and stops early once the mob is gone.
        for (int tick = 0; tick <= 30 * 20 && !wanderer.isRemoved(); tick++) {
            post(new ServerTickEvent.Post(server));
        }
        assertTrue(wanderer.isRemoved());

        Monster next = zombie(4, 4);
        level.addFreshEntity(next);
        next.setPos(8, 64, 8);
        // After 20 more ticks the mob is still present and the next tick removes it. This fixes
        // when the next pass falls with cleanupIntervalSeconds at 1.
        for (int tick = 0; tick < 20; tick++) {
            post(new ServerTickEvent.Post(server));
        }
        assertFalse(next.isRemoved());
        post(new ServerTickEvent.Post(server));
        assertTrue(next.isRemoved());

        set(CONFIG.removeExistingHostileMobs, false);
        // With removal off, a join into the server claim is accepted again.
        assertTrue(level.addFreshEntity(zombie(0, 0)));
    }

    @Test
    void mobsGoneWhileRemovalWasOffAndCancelledJoinsDoNotHoldUpTheCleanup() {
        claim(0, 0, SERVER_CLAIM_UUID, -1);
        set(CONFIG.cleanupIntervalSeconds, 1);
        set(CONFIG.removeExistingHostileMobs, false);
        // Each zombie joins outside the claim while removal is off and is discarded at once. Three
        // hundred of them must not delay a later pass.
        for (int i = 0; i < 300; i++) {
            Monster gone = zombie(4, 4);
            level.addFreshEntity(gone);
            gone.discard();
        }
        // Runs 32 seconds of ticks, so several passes happen while removal is still off.
        for (int tick = 0; tick <= 32 * 20; tick++) {
            post(new ServerTickEvent.Post(server));
        }
        set(CONFIG.removeExistingHostileMobs, true);
        assertTrue(removedWithinAPass(zombie(4, 4)));

        // Three hundred joins refused inside the claim must not delay the next pass either.
        for (int i = 0; i < 300; i++) {
            assertFalse(level.addFreshEntity(zombie(0, 0)));
        }
        assertTrue(removedWithinAPass(zombie(4, 4)));
    }

    /** Adds the mob outside the claim, moves it into the claim at 0, 0 and runs one cleanup interval. */
    private boolean removedWithinAPass(Monster mob) {
        assertTrue(level.addFreshEntity(mob));
        mob.setPos(8, 64, 8);
        // Posts 21 ticks, which covers a full 20-tick interval at cleanupIntervalSeconds 1
        // wherever the timer currently stands.
        for (int tick = 0; tick <= 20; tick++) {
            post(new ServerTickEvent.Post(server));
        }
        return mob.isRemoved();
    }

    @Test
    void playersInProtectedServerClaimsTakeNoDamageAndStayFedAndNeutral() {
        claim(0, 0, SERVER_CLAIM_UUID, -1);
        // A player with permission level 0 standing in chunk 0,0. That claim has no sub-config, so
        // it follows the main rule.
        ServerPlayer player = at(new ServerPlayer(level, 0), 0, 0);
        TemperatureAttachment temperature = AttachmentUtil.getTempAttachment(player);
        // The player starts hot, hungry and unsaturated, so a single player tick shows protection
        // setting food, saturation and temperature to 20.
        temperature.setTemperatureLevel(35F);
        temperature.setTargetTemperatureLevel(35F);
        player.getFoodData().setFoodLevel(3);
        player.getFoodData().setSaturation(0F);
        assertTrue(post(new LivingIncomingDamageEvent(player)).isCanceled());
        post(new PlayerTickEvent.Post(player));
        assertEquals(20, player.getFoodData().getFoodLevel());
        assertEquals(20F, player.getFoodData().getSaturationLevel());
        assertEquals(20F, temperature.getTemperatureLevel());
        assertEquals(20F, temperature.getTargetTemperatureLevel());

        // Switches protection off for the main rule, which this claim follows.
        run("safespawn protection off");
        player.getFoodData().setFoodLevel(3);
        assertFalse(post(new LivingIncomingDamageEvent(player)).isCanceled());
        post(new PlayerTickEvent.Post(player));
        assertEquals(3, player.getFoodData().getFoodLevel());
        // Damage to a non-player is not cancelled here.
        assertFalse(post(new LivingIncomingDamageEvent(zombie(0, 0))).isCanceled());
    }

    @Test
    void listedItemsAreRefusedInClaimsForEveryInteraction() {
        claim(0, 0, SERVER_CLAIM_UUID, -1);
        // TNT goes on the global list. The main list gets the creeper_igniters tag and the
        // "buckets" shorthand, which CommandsTest shows stored as *:*_bucket.
        run("safespawn blacklist add global minecraft:tnt");
        run("safespawn blacklist add main #minecraft:creeper_igniters");
        run("safespawn blacklist add main buckets");
        ServerPlayer player = at(new ServerPlayer(level, 0), 0, 0);
        Mob cow = at(new Mob(EntityType.COW, level), 0, 0);

        // Block 1,64,1 lies inside chunk 0,0. The event is cancelled with a FAIL result and a
        // message to the player.
        PlayerInteractEvent.RightClickBlock block = post(new PlayerInteractEvent.RightClickBlock(holding(player, Items.TNT), new BlockPos(1, 64, 1)));
        assertTrue(block.isCanceled());
        assertEquals(InteractionResult.FAIL, block.getCancellationResult());
        assertEquals("That item is disabled in this claim.", player.getLastClientMessage().getString());
        // Flint and steel is caught through the creeper_igniters tag.
        assertTrue(post(new PlayerInteractEvent.RightClickItem(holding(player, Items.FLINT_AND_STEEL))).isCanceled());
        assertTrue(post(new PlayerInteractEvent.EntityInteract(holding(player, Items.LAVA_BUCKET), cow)).isCanceled());
        // This event is built without an item, but the player still holds the lava bucket, because
        // holding() changes the player itself.
        assertTrue(post(new PlayerInteractEvent.EntityInteractSpecific(player, cow)).isCanceled());

        assertFalse(post(new PlayerInteractEvent.RightClickItem(holding(player, Items.STONE))).isCanceled());
        // Block 200,64,200 is outside the claim.
        assertFalse(post(new PlayerInteractEvent.RightClickBlock(holding(player, Items.TNT), new BlockPos(200, 64, 200))).isCanceled());
        set(CONFIG.itemBlacklistEnabled, false);
        assertFalse(post(new PlayerInteractEvent.RightClickItem(player)).isCanceled());
    }

    @Test
    void playerClaimsOnlyUseTheGlobalListAndLetTheOwnerAndItsPartyThrough() {
        // Both players stand in chunk 1,0, which the next line claims for the owner.
        ServerPlayer owner = at(new ServerPlayer(level, 0), 1, 0);
        ServerPlayer visitor = at(new ServerPlayer(level, 0), 1, 0);
        claim(1, 0, owner.getUUID(), -1);
        run("safespawn blacklist add global minecraft:tnt");
        run("safespawn blacklist add main minecraft:flint_and_steel");

        assertTrue(post(new PlayerInteractEvent.RightClickItem(holding(visitor, Items.TNT))).isCanceled());
        // Flint and steel is only on the main list, and that list does not apply in player claims.
        assertFalse(post(new PlayerInteractEvent.RightClickItem(holding(visitor, Items.FLINT_AND_STEEL))).isCanceled());
        // The claim's owner bypasses the global list.
        assertFalse(post(new PlayerInteractEvent.RightClickItem(holding(owner, Items.TNT))).isCanceled());
        OpenPACServerAPI.get(server).getChunkProtection().addPartyMember(owner.getUUID(), visitor.getUUID());
        // Once the visitor joins the owner's party, the visitor gets the same bypass.
        assertFalse(post(new PlayerInteractEvent.RightClickItem(holding(visitor, Items.TNT))).isCanceled());
        set(CONFIG.playerClaimOwnerBypass, false);
        // The owner still holds the TNT from the earlier call and is refused once the bypass is
        // off.
        assertTrue(post(new PlayerInteractEvent.RightClickItem(owner)).isCanceled());
    }

    @Test
    void listedCarryOnPickupsAreStoppedInClaims() {
        claim(0, 0, SERVER_CLAIM_UUID, serverConfig().createSubConfig("spawn").getSubIndex());
        ServerPlayer owner = at(new ServerPlayer(level, 0), 1, 0);
        claim(1, 0, owner.getUUID(), -1);
        ServerPlayer player = at(new ServerPlayer(level, 0), 0, 0);
        Mob cow = at(new Mob(EntityType.COW, level), 0, 0);
        Mob ownersCow = at(new Mob(EntityType.COW, level), 1, 0);

        // The cow is listed only for the "spawn" subclaim, which covers chunk 0,0.
        run("safespawn carryon add subclaim spawn minecraft:cow");
        assertTrue(post(new EntityPickupEvent(player, cow)).isCanceled());
        assertEquals("You cannot carry that entity in this claim.", player.getLastClientMessage().getString());
        // The subclaim's list does not reach the player claim at 1,0.
        assertFalse(post(new EntityPickupEvent(player, ownersCow)).isCanceled());
        assertFalse(post(new EntityPickupEvent(player, zombie(0, 0))).isCanceled());

        // minecraft:* matches every vanilla entity, and the global list also applies in player
        // claims.
        run("safespawn carryon add global minecraft:*");
        assertTrue(post(new EntityPickupEvent(player, ownersCow)).isCanceled());
        assertFalse(post(new EntityPickupEvent(owner, ownersCow)).isCanceled());
        // Chunk 3,3 is unclaimed, so the pickup passes.
        assertFalse(post(new EntityPickupEvent(player, at(new Mob(EntityType.COW, level), 3, 3))).isCanceled());
        // OPAC claims admin mode lets the player carry even the cow that is listed for the
        // subclaim.
        ServerPlayerDataAPI.from(player).setClaimsAdminMode(true);
        assertFalse(post(new EntityPickupEvent(player, cow)).isCanceled());
    }

    @Test
    void inspectReportsTheClaimAndItsRulesWhereThePlayerStands() {
        claim(0, 0, SERVER_CLAIM_UUID, serverConfig().createSubConfig("spawn").getSubIndex());
        // A level-2 player, enough to read, standing in the claim and holding TNT.
        ServerPlayer player = holding(at(new ServerPlayer(level, 2), 0, 0), Items.TNT);
        run("safespawn blacklist add subclaim spawn minecraft:tnt");
        run("safespawn mobspawn on subclaim spawn for 1h");
        CommandSourceStack source = player.createCommandSourceStack();
        assertEquals(1, run(source, "safespawn inspect"));
        String report = source.getFeedback().get(0);
        // The report is matched in two pieces around the mob-spawn expiry, whose full text depends
        // on the clock.
        assertTrue(report.startsWith("Safe Spawn inspect: OPAC server claim / spawn at chunk 0,0; rule=spawn; "
                + "mob spawning=ON; protection=ON; held item=minecraft:tnt (blacklisted=YES); temporary mob expiry=20"), report);
        assertTrue(report.endsWith("; temporary protection expiry=none; temporary PvP expiry=none."), report);

        // The console has no position to inspect, so the command returns 0.
        assertEquals(0, run("safespawn inspect"));
        assertEquals("Run this command as a player to inspect the claim at your position.", said());
    }

    /**
     * Returns the same player so calls can be nested; the item stays in hand for later events.
     */
    private static ServerPlayer holding(ServerPlayer player, Item item) {
        player.setMainHandItem(new ItemStack(item));
        return player;
    }
}
