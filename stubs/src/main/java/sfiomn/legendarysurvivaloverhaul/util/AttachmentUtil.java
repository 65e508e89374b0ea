// Stand-in for Legendary Survival Overhaul's attachment access: each player's temperature data.
package sfiomn.legendarysurvivaloverhaul.util;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;
import sfiomn.legendarysurvivaloverhaul.common.attachments.TemperatureAttachment;

/**
 * Each player gets a zeroed temperature record on first request, kept only in memory in a weak
 * map.
 */
public final class AttachmentUtil {
    private static final Map<Player, TemperatureAttachment> TEMPERATURE = new WeakHashMap<>();

    private AttachmentUtil() {
    }

    public static synchronized TemperatureAttachment getTempAttachment(Player player) {
        return TEMPERATURE.computeIfAbsent(player, key -> new TemperatureAttachment());
    }
}
