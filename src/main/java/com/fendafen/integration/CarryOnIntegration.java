/*
 * Hooks Carry On's entity pickup event at runtime and cancels pickups that
 * ClaimItemBlacklistHandler.shouldBlockCarryOn rejects. register() checks that the mod is loaded,
 * resolves the event class and its public player and target fields by reflection, stores the
 * fields statically, and adds onEntityPickup as a listener on the NeoForge bus. The listener then
 * reads those stored fields from each event, so register() must complete before any pickup event
 * arrives.
 */
package com.fendafen.integration;

import com.fendafen.player.ClaimItemBlacklistHandler;

import java.lang.reflect.Field;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cancels Carry On entity pickups that {@link ClaimItemBlacklistHandler} blocks.
 *
 * <p>The integration resolves Carry On's event API at runtime and leaves pickup behavior untouched
 * when the mod is absent.</p>
 */
public final class CarryOnIntegration {
    private static final Logger LOGGER = LoggerFactory.getLogger(CarryOnIntegration.class);
    private static final String EVENT_CLASS = "tschipp.carryon.events.EntityPickupEvent";

    /**
     * Public fields of the event class, looked up once by register(). If any part of the
     * resolution fails, both are reset to null. In that case the listener is never added, so it
     * never reads a half-bound pair.
     */
    private static Field playerField;
    private static Field targetField;

    private CarryOnIntegration() {
    }

    public static void register() {
        if (!ModList.get().isLoaded("carryon")) {
            LOGGER.info("Carry On is not installed; pickup protection integration is inactive.");
            return;
        }

        try {
            // asSubclass throws ClassCastException if the loaded class is not a NeoForge Event,
            // which the catch below handles. The Event subtype is what addListener needs to route
            // this event to the listener.
            Class<? extends Event> eventClass = Class.forName(EVENT_CLASS).asSubclass(Event.class);
            playerField = eventClass.getField("player");
            targetField = eventClass.getField("target");
            // HIGHEST priority lets the cancellation happen before normal-priority listeners run.
            // The false argument means events already canceled by an earlier listener are not
            // delivered here.
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, eventClass, CarryOnIntegration::onEntityPickup);
            LOGGER.info("Carry On pickup protection registered.");
        } catch (ReflectiveOperationException | LinkageError | ClassCastException exception) {
            playerField = null;
            targetField = null;
            LOGGER.error("Carry On is installed, but Safe Spawn could not register pickup protection.", exception);
        }
    }

    private static void onEntityPickup(Event event) {
        try {
            Object player = playerField.get(event);
            Object target = targetField.get(event);
            // All four conditions must hold to cancel. A player that is not a ServerPlayer, a
            // target that is not an Entity, or an event class that is not cancellable leaves the
            // pickup allowed.
            if (player instanceof ServerPlayer serverPlayer
                    && target instanceof Entity entity
                    && event instanceof ICancellableEvent cancellable
                    && ClaimItemBlacklistHandler.shouldBlockCarryOn(serverPlayer, entity)) {
                cancellable.setCanceled(true);
            }
        } catch (IllegalAccessException | RuntimeException exception) {
            LOGGER.error("Failed to evaluate a Carry On entity pickup; allowing the event to avoid removing unrelated entities.",
                    exception);
        }
    }
}
