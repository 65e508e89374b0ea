/*
 * Neutralizes a player's Legendary Survival Overhaul temperature by setting both the current and
 * target levels to NEUTRAL_TEMPERATURE through reflected methods. On its only lookup attempt,
 * initialize() tries each known utility class in turn and binds the first getter whose return type
 * has both setters. keepTemperatureNeutral then calls the getter and both setters on every call. A
 * failed lookup, or any failure while invoking, leaves the integration off for the rest of the
 * run.
 */
package com.fendafen.integration;

import java.lang.reflect.Method;

import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets a player's Legendary Survival Overhaul temperature to a neutral value.
 * The mod's API is resolved through reflection, so nothing happens when it is absent.
 */
public final class LegendarySurvivalOverhaulIntegration {
    private static final Logger LOGGER = LoggerFactory.getLogger(LegendarySurvivalOverhaulIntegration.class);
    private static final float NEUTRAL_TEMPERATURE = 20.0F;

    private static Method getTemperatureData;
    private static Method setTemperatureLevel;
    private static Method setTargetTemperatureLevel;
    /**
     * Set before the first lookup attempt so the lookup is never repeated. Combined with null
     * bindings, it keeps the integration permanently off.
     */
    private static boolean initializationAttempted;

    private LegendarySurvivalOverhaulIntegration() {
    }

    public static void keepTemperatureNeutral(Player player) {
        if (!initialize()) {
            return;
        }

        try {
            // The getter is static (invoked with a null receiver) and takes the player. The
            // setters are instance methods on the data object it returns.
            Object data = getTemperatureData.invoke(null, player);
            setTemperatureLevel.invoke(data, NEUTRAL_TEMPERATURE);
            setTargetTemperatureLevel.invoke(data, NEUTRAL_TEMPERATURE);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LOGGER.warn("Could not neutralize Legendary Survival Overhaul temperature", exception);
            // Any failure, including a NullPointerException when the getter returns null, turns
            // the integration off for the rest of the run instead of failing again on every call.
            clearBindings();
        }
    }

    private static synchronized boolean initialize() {
        if (getTemperatureData != null) {
            return true;
        }
        if (initializationAttempted) {
            return false;
        }
        initializationAttempted = true;

        // CapabilityUtil is tried before AttachmentUtil. The first class that loads and exposes
        // its getter plus both float setters wins.
        for (String utilityClass : new String[]{
                "sfiomn.legendarysurvivaloverhaul.util.CapabilityUtil",
                "sfiomn.legendarysurvivaloverhaul.util.AttachmentUtil"
        }) {
            try {
                Class<?> utility = Class.forName(utilityClass);
                // Each utility class has its own getter name: getTempCapability for CapabilityUtil
                // and getTempAttachment for AttachmentUtil.
                String getter = utilityClass.endsWith("CapabilityUtil") ? "getTempCapability" : "getTempAttachment";
                Method candidate = utility.getMethod(getter, Player.class);
                Class<?> dataType = candidate.getReturnType();
                // The setters are looked up on the getter's declared return type, so the bindings
                // follow whichever data type that utility class returns.
                Method setCurrent = dataType.getMethod("setTemperatureLevel", float.class);
                Method setTarget = dataType.getMethod("setTargetTemperatureLevel", float.class);
                // Assigned only after all three lookups succeed, so a partial match leaves every
                // field null.
                getTemperatureData = candidate;
                setTemperatureLevel = setCurrent;
                setTargetTemperatureLevel = setTarget;
                return true;
            } catch (ReflectiveOperationException ignored) {
                // Try the next utility class.
            }
        }
        return false;
    }

    /**
     * Synchronized with initialize(), so the cleared fields and the attempted flag change
     * together.
     */
    private static synchronized void clearBindings() {
        getTemperatureData = null;
        setTemperatureLevel = null;
        setTargetTemperatureLevel = null;
        initializationAttempted = true;
    }
}
