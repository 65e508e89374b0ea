/*
 * Cancels player right-click interactions on blocks, items and entities when the held item is
 * blacklisted for the claim where the interaction happens, and separately decides whether a player
 * may carry an entity. Each check looks up the OPAC claim for the chunk first and falls back to
 * the FTB claim only when OPAC reports none, so a chunk with neither kind of claim is never
 * restricted. When the owner-bypass config is on, a personal claim can be exempt for its owner
 * (and, under OPAC, for players who have access to it); server claims never get that exemption.
 * Every claimed chunk that is not exempt checks the "global" list, and server claims also check a
 * list for their own scope. A blocked decision also sends the player an action-bar message.
 */
package com.fendafen.player;

import com.fendafen.config.FendaFenConfig;
import com.fendafen.integration.FtbIntegration;
import com.fendafen.integration.OpacIntegration;
import com.fendafen.rules.ClaimBlacklistRules;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ClaimItemBlacklistHandler {
    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // The cancel and the FAIL result are set together, so the interaction ends with an
        // explicit failure result rather than a default one; the three handlers below follow the
        // same pattern.
        if (shouldCancel(event)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (shouldCancel(event)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (shouldCancel(event)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (shouldCancel(event)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Returns true when {@code player} must not carry {@code target};
     * also notifies the player on a block decision.
     */
    public static boolean shouldBlockCarryOn(ServerPlayer player, Entity target) {
        // Client-side levels and a disabled mod never block carrying; unlike the item checks, this
        // path does not read itemBlacklistEnabled.
        if (!(player.level() instanceof ServerLevel level)
                || !FendaFenConfig.INSTANCE.enabled.get()) {
            return false;
        }
        // Admin mode is checked before either claim lookup, so it exempts the player under both
        // OPAC and FTB claims.
        if (OpacIntegration.isAdminMode(player)) {
            return false;
        }
        // The claim is looked up at the carried entity's chunk, not the player's.
        ChunkPos pos = target.chunkPosition();
        // A registry key string such as "minecraft:pig", which isCarryOnBlocked splits at the
        // colon.
        String entityId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString();
        Optional<OpacIntegration.ClaimInfo> opac = OpacIntegration.getClaimInfo(
                level.getServer(), level.dimension().location(), pos);
        if (opac.isPresent()) {
            OpacIntegration.ClaimInfo claim = opac.get();
            // On an OPAC personal claim, the player is exempt when the bypass config is on and
            // they own the claim or have access to it; a server claim always falls through to the
            // rule check.
            if (!claim.serverClaim() && playerClaimBypass(player, level, pos, claim.ownerId())) {
                return false;
            }
            // For server claims the subclaim id chooses the extra rule scope; passing null makes
            // notifyCarryOnBlocked check only the "global" list.
            return notifyCarryOnBlocked(player, entityId,
                    claim.serverClaim() ? claim.subclaimId() : null, level);
        }
        Optional<FtbIntegration.ClaimInfo> ftb = FtbIntegration.getClaimInfo(level.dimension(), pos);
        if (ftb.isPresent()) {
            FtbIntegration.ClaimInfo claim = ftb.get();
            if (!claim.serverClaim() && ownerBypass(player, claim.ownerId())) {
                return false;
            }
            // FTB claims carry no subclaim id, so server claims use the fixed scope "main".
            return notifyCarryOnBlocked(player, entityId,
                    claim.serverClaim() ? "main" : null, level);
        }
        return false;
    }

    private static boolean notifyCarryOnBlocked(ServerPlayer player, String entityId,
                                                String claimScope, ServerLevel level) {
        // The "global" list is checked first, and the scoped list only when a scope is given; the
        // || stops at the first match.
        boolean blocked = ClaimBlacklistRules.isCarryOnBlocked(level.getServer(), "global", entityId)
                || (claimScope != null
                && ClaimBlacklistRules.isCarryOnBlocked(level.getServer(), claimScope, entityId));
        // The message is only sent on a block; the true flag puts it in the action bar rather than
        // in chat.
        if (blocked) {
            player.displayClientMessage(
                    Component.literal("You cannot carry that entity in this claim."), true);
        }
        return blocked;
    }

    private static boolean shouldCancel(PlayerInteractEvent event) {
        // Nothing is cancelled for non-server players, client levels, a disabled mod, or a
        // disabled item blacklist.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.level() instanceof ServerLevel level)
                || !FendaFenConfig.INSTANCE.enabled.get()
                || !FendaFenConfig.INSTANCE.itemBlacklistEnabled.get()) {
            return false;
        }

        ItemStack stack = event.getItemStack();
        // Interactions with nothing in hand are never blocked.
        if (stack.isEmpty()) {
            return false;
        }
        // When the event carries no position, the claim is looked up at the player's own block.
        BlockPos pos = event.getPos() == null ? player.blockPosition() : event.getPos();
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // Both the stack and its id are passed, so rules can match exact ids, the bucket wildcard,
        // or item tags.
        if (!blocked(player, level, new ChunkPos(pos), stack, itemId)) {
            return false;
        }
        player.displayClientMessage(Component.literal("That item is disabled in this claim."), true);
        return true;
    }

    private static boolean blocked(ServerPlayer player, ServerLevel level,
                                   ChunkPos pos, ItemStack stack, String itemId) {
        Optional<OpacIntegration.ClaimInfo> opac = OpacIntegration.getClaimInfo(
                level.getServer(), level.dimension().location(), pos);
        if (opac.isPresent()) {
            OpacIntegration.ClaimInfo claim = opac.get();
            if (!claim.serverClaim()
                    && playerClaimBypass(player, level, pos, claim.ownerId())) {
                return false;
            }
            // The global list applies to every OPAC claim that is not exempt, including personal
            // claims.
            if (ClaimBlacklistRules.isItemBlocked(level.getServer(), "global", stack, itemId)) {
                return true;
            }
            // Only server claims consult their subclaim list, so a personal claim whose item is
            // not on the global list is allowed.
            return claim.serverClaim()
                    && ClaimBlacklistRules.isItemBlocked(level.getServer(), claim.subclaimId(), stack, itemId);
        }
        Optional<FtbIntegration.ClaimInfo> ftb = FtbIntegration.getClaimInfo(level.dimension(), pos);
        if (ftb.isPresent()) {
            FtbIntegration.ClaimInfo claim = ftb.get();
            if (!claim.serverClaim() && ownerBypass(player, claim.ownerId())) {
                return false;
            }
            // Same structure as the OPAC branch, with "main" as the server-claim scope.
            return ClaimBlacklistRules.isItemBlocked(level.getServer(), "global", stack, itemId)
                    || (claim.serverClaim()
                    && ClaimBlacklistRules.isItemBlocked(level.getServer(), "main", stack, itemId));
        }
        return false;
    }

    /**
     * Under FTB only the exact owner is exempt; there is no access-list check.
     */
    private static boolean ownerBypass(ServerPlayer player, UUID owner) {
        return FendaFenConfig.INSTANCE.playerClaimOwnerBypass.get() && player.getUUID().equals(owner);
    }

    private static boolean playerClaimBypass(ServerPlayer player, ServerLevel level,
                                             ChunkPos pos, UUID owner) {
        // The OPAC access query runs only when the config is on and the player is not the owner,
        // because && and || short-circuit.
        return FendaFenConfig.INSTANCE.playerClaimOwnerBypass.get()
                && (player.getUUID().equals(owner)
                || OpacIntegration.hasPlayerClaimAccess(
                level.getServer(), level.dimension().location(), pos, player));
    }

}
