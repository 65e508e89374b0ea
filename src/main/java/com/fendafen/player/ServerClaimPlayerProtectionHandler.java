/*
 * Makes players immune to damage and keeps them fed and temperature-neutral while they stand in a
 * chunk that SpawnZoneChecker marks as a player protection zone. Both handlers share isProtected,
 * so protection applies only on server levels and only while the mod is enabled.
 */
package com.fendafen.player;

import com.fendafen.config.FendaFenConfig;
import com.fendafen.integration.LegendarySurvivalOverhaulIntegration;
import com.fendafen.zone.SpawnZoneChecker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerClaimPlayerProtectionHandler {
    /**
     * HIGHEST priority cancels the damage before normal-priority listeners handle it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof Player player && isProtected(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (!isProtected(player)) {
            return;
        }
        // Food is reset to 20 and saturation to 20 on every post-tick, so hunger cannot drain
        // inside the zone.
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(20.0F);
        LegendarySurvivalOverhaulIntegration.keepTemperatureNeutral(player);
    }

    private static boolean isProtected(Player player) {
        if (!FendaFenConfig.INSTANCE.enabled.get()) {
            return false;
        }
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        // Protection is chunk-based, using the chunk the player is currently in.
        return SpawnZoneChecker.isPlayerProtectionZone(
                serverLevel.getServer(),
                serverLevel.dimension(),
                player.chunkPosition()
        );
    }
}
