/*
 * Each scope's item list and carry-on list is stored as a comma-separated property, read through
 * ServerClaimRules under a key built from the scope id. Reads parse that property into a trimmed,
 * lower-cased set that keeps insertion order. Writes copy the set, apply one add or remove, and
 * write back only when something changed.
 */
package com.fendafen.rules;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;

/**
 * Generic per-claim rule writers and readers for item blacklists and
 * carry-on blocks, scoped by subclaim id or {@code
 * global}. Carry-on entries may be exact registry ids or a trailing
 * {@code namespace:*} wildcard.
 */
public final class ClaimBlacklistRules {
    private ClaimBlacklistRules() {}

    public static Set<String> getItems(MinecraftServer server, String subclaimId) {
        return parse(ServerClaimRules.property(server, ServerClaimRules.itemKey(subclaimId)));
    }

    public static boolean isItemBlocked(MinecraftServer server, String subclaimId,
                                        ItemStack stack, String itemId) {
        // Each entry can match in three ways: an exact id, the bucket wildcard, or an item tag
        // written as "#namespace:path".
        for (String entry : getItems(server, subclaimId)) {
            if (entry.equals(itemId)) {
                return true;
            }
            // The path is everything after the first colon, so "minecraft:water_bucket" gives
            // "water_bucket" and matches the wildcard, as does "minecraft:bucket"; an id with no
            // colon uses the whole string, because indexOf returns -1.
            String itemPath = itemId.substring(itemId.indexOf(':') + 1);
            if (entry.equals(CommandInputs.ALL_BUCKETS)
                    && (itemPath.equals("bucket") || itemPath.endsWith("_bucket"))) {
                return true;
            }
            if (!entry.startsWith("#")) {
                continue;
            }
            // A malformed tag entry gives null from tryParse and is skipped rather than matching.
            ResourceLocation id = ResourceLocation.tryParse(entry.substring(1));
            if (id != null && stack.is(TagKey.create(Registries.ITEM, id))) {
                return true;
            }
        }
        return false;
    }

    public static boolean changeItem(MinecraftServer server, String subclaimId, String itemId, boolean add)
            throws IOException {
        // The stored set is unmodifiable, so it is copied first. The id is lower-cased to match
        // how parse stores entries, and a duplicate add or a missing remove returns false without
        // writing.
        Set<String> items = new LinkedHashSet<>(getItems(server, subclaimId));
        boolean changed = add ? items.add(itemId.toLowerCase(Locale.ROOT))
                : items.remove(itemId.toLowerCase(Locale.ROOT));
        if (changed) {
            ServerClaimRules.writeList(server, ServerClaimRules.itemKey(subclaimId), items);
        }
        return changed;
    }

    /**
     * Returns how many entries were cleared; when the list is already empty, nothing is written
     * and 0 is returned.
     */
    public static int clearItems(MinecraftServer server, String subclaimId) throws IOException {
        Set<String> current = getItems(server, subclaimId);
        if (!current.isEmpty()) {
            ServerClaimRules.writeList(server, ServerClaimRules.itemKey(subclaimId), Collections.emptySet());
        }
        return current.size();
    }

    public static Set<String> getCarryOnEntities(MinecraftServer server, String subclaimId) {
        return parse(ServerClaimRules.property(server, ServerClaimRules.carryOnKey(subclaimId)));
    }

    public static boolean isCarryOnBlocked(MinecraftServer server, String subclaimId, String entityId) {
        String normalized = entityId.toLowerCase(Locale.ROOT);
        int separator = normalized.indexOf(':');
        // Ids with no colon or starting with one are never blocked; "minecraft:pig" is blocked by
        // either "minecraft:pig" or "minecraft:*".
        if (separator < 1) {
            return false;
        }
        Set<String> entries = getCarryOnEntities(server, subclaimId);
        return entries.contains(normalized)
                || entries.contains(normalized.substring(0, separator) + ":*");
    }

    public static boolean changeCarryOn(MinecraftServer server, String subclaimId, String entityId, boolean add)
            throws IOException {
        Set<String> entities = new LinkedHashSet<>(getCarryOnEntities(server, subclaimId));
        String normalized = entityId.toLowerCase(Locale.ROOT);
        boolean changed = add ? entities.add(normalized) : entities.remove(normalized);
        if (changed) {
            ServerClaimRules.writeList(server, ServerClaimRules.carryOnKey(subclaimId), entities);
        }
        return changed;
    }

    private static Set<String> parse(String value) {
        // A blank property gives an empty set, and blank pieces between commas are dropped, so "a,
        // ,B" gives {a, b}.
        if (value.isBlank()) {
            return Collections.emptySet();
        }
        Set<String> result = new LinkedHashSet<>();
        for (String entry : value.split(",")) {
            if (!entry.isBlank()) {
                result.add(entry.trim().toLowerCase(Locale.ROOT));
            }
        }
        return Collections.unmodifiableSet(result);
    }
}
