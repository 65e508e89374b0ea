/*
 * Builds brigadier subtrees that read and edit item and entity blacklist rules at three scopes:
 * global, the main server claim, or a subclaim id validated by SafeSpawnCommands.existingSubclaim.
 * Listing reads ClaimBlacklistRules directly, while add, remove and clear are gated by
 * PermissionChecker.canWrite. Write paths validate and canonicalise the input against the
 * registries, then perform the change inside ClaimRuleTransaction.executeSafeSpawn, whose success
 * message points to undo. Scope travels as a plain string, so "global" and "main" select fixed
 * scopes and anything else is a subclaim id. Executors return 0 on failure and a count plus one on
 * success.
 */
package com.fendafen.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.fendafen.rules.ClaimBlacklistRules;
import com.fendafen.rules.ClaimRuleTransaction;
import com.fendafen.rules.CommandInputs;

import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

final class BlacklistCommands {
    private BlacklistCommands() {}

    /**
     * Only the add, remove and clear nodes carry a requires predicate, so sources without write
     * permission still see and run list but cannot see or execute the editing commands.
     */
    static LiteralArgumentBuilder<CommandSourceStack> itemBranch() {
        return Commands.literal("blacklist")
                .then(Commands.literal("list")
                        .then(Commands.literal("global").executes(c -> listItems(c.getSource(), "global")))
                        .then(Commands.literal("main").executes(c -> listItems(c.getSource(), "main")))
                        .then(Commands.literal("subclaim")
                                .then(SafeSpawnCommands.existingSubclaim("id")
                                        .executes(c -> listItems(c.getSource(), StringArgumentType.getString(c, "id"))))))
                .then(Commands.literal("add")
                        .requires(PermissionChecker::canWrite)
                        .then(itemScope("global", true))
                        .then(itemScope("main", true))
                        .then(subclaimItemScope(true)))
                .then(Commands.literal("remove")
                        .requires(PermissionChecker::canWrite)
                        .then(itemScope("global", false))
                        .then(itemScope("main", false))
                        .then(subclaimItemScope(false)))
                .then(Commands.literal("clear")
                        .requires(PermissionChecker::canWrite)
                        .then(Commands.literal("global").executes(c -> clearItems(c.getSource(), "global")))
                        .then(Commands.literal("main").executes(c -> clearItems(c.getSource(), "main")))
                        .then(Commands.literal("subclaim")
                                .then(SafeSpawnCommands.existingSubclaim("id")
                                        .executes(c -> clearItems(
                                                c.getSource(), StringArgumentType.getString(c, "id"))))));
    }

    /**
     * Same layout as the item branch, except that no clear subcommand exists for entity entries.
     */
    static LiteralArgumentBuilder<CommandSourceStack> carryOnBranch() {
        return Commands.literal("carryon")
                .then(Commands.literal("list")
                        .then(Commands.literal("global").executes(c -> listCarryOn(c.getSource(), "global")))
                        .then(Commands.literal("main").executes(c -> listCarryOn(c.getSource(), "main")))
                        .then(Commands.literal("subclaim")
                                .then(SafeSpawnCommands.existingSubclaim("id")
                                        .executes(c -> listCarryOn(c.getSource(), StringArgumentType.getString(c, "id"))))))
                .then(Commands.literal("add")
                        .requires(PermissionChecker::canWrite)
                        .then(carryOnScope("global", true))
                        .then(carryOnScope("main", true))
                        .then(carryOnSubclaim(true)))
                .then(Commands.literal("remove")
                        .requires(PermissionChecker::canWrite)
                        .then(carryOnScope("global", false))
                        .then(carryOnScope("main", false))
                        .then(carryOnSubclaim(false)));
    }

    /**
     * greedyString consumes the rest of the input, spaces included, so the item argument must stay
     * the last node in this chain.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> itemScope(String scope, boolean add) {
        return Commands.literal(scope).then(Commands.argument("item", StringArgumentType.greedyString())
                .executes(c -> changeItem(c.getSource(), scope, StringArgumentType.getString(c, "item"), add)));
    }

    /**
     * The subclaim id string itself is passed as the scope, so ClaimBlacklistRules and scopeLabel
     * receive, for example, "farm" rather than the word "subclaim".
     */
    private static LiteralArgumentBuilder<CommandSourceStack> subclaimItemScope(boolean add) {
        return Commands.literal("subclaim").then(SafeSpawnCommands.existingSubclaim("id")
                .then(Commands.argument("item", StringArgumentType.greedyString())
                        .executes(c -> changeItem(
                                c.getSource(),
                                StringArgumentType.getString(c, "id"),
                                StringArgumentType.getString(c, "item"),
                                add))));
    }

    private static ArgumentBuilder<CommandSourceStack, ?> carryOnScope(String scope, boolean add) {
        return Commands.literal(scope).then(Commands.argument("entity", StringArgumentType.greedyString())
                .executes(c -> changeCarryOn(c.getSource(), scope, StringArgumentType.getString(c, "entity"), add)));
    }

    private static ArgumentBuilder<CommandSourceStack, ?> carryOnSubclaim(boolean add) {
        return Commands.literal("subclaim").then(SafeSpawnCommands.existingSubclaim("id")
                .then(Commands.argument("entity", StringArgumentType.greedyString())
                        .executes(c -> changeCarryOn(
                                c.getSource(),
                                StringArgumentType.getString(c, "id"),
                                StringArgumentType.getString(c, "entity"),
                                add))));
    }

    private static int changeItem(CommandSourceStack source, String scope, String input, boolean add) {
        // An empty result from normalisation is treated as invalid input and ends the command with
        // 0 before any registry lookup.
        String value = CommandInputs.normalizeBlacklistEntry(input);
        if (value.isEmpty()) return fail(source, "Invalid item ID or tag. Use namespace:item, #namespace:tag, or buckets.");
        boolean tag = value.startsWith("#");
        // The bucket wildcard selects every bucket item
        boolean selector = value.equals(CommandInputs.ALL_BUCKETS);
        // tryParse yields null for malformed text instead of throwing, and the check below then
        // reports the input as unknown; a leading '#' is stripped first so the tag name parses as
        // an id.
        ResourceLocation id = ResourceLocation.tryParse(tag ? value.substring(1) : value);
        // Because && binds tighter than ||, the bucket selector passes on its own; otherwise the
        // id must parse, and a tag is accepted only if the item registry currently holds it, while
        // a plain id must be a registered item.
        boolean known = selector || id != null && (tag
                ? BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, id)).isPresent()
                : BuiltInRegistries.ITEM.containsKey(id));
        if (!known) {
            return fail(source, "Unknown item or tag '" + input + "'. Try minecraft:lava_bucket, #forge:buckets, or buckets.");
        }
        // The stored form is rebuilt from the parsed id, so an input parsed as "lava_bucket" is
        // stored as "minecraft:lava_bucket", since ResourceLocation.toString always includes the
        // namespace, and a tag keeps its '#' prefix.
        String entry = selector ? value : tag ? "#" + id : id.toString();
        // The lambda runs inside the transaction; changed becomes 1 when the set was actually
        // altered and 0 when the entry was already present (add) or absent (remove).
        return respond(source, ClaimRuleTransaction.executeSafeSpawn(source.getServer(), () -> {
            boolean changed = ClaimBlacklistRules.changeItem(source.getServer(), scope, entry, add);
            return ClaimRuleTransaction.Result.success(changed ? 1 : 0,
                    entry + (add ? " added to " : " removed from ") + scopeLabel(scope)
                            + " item blacklist" + (changed ? "." : " (no change)."));
        }));
    }

    private static int clearItems(CommandSourceStack source, String scope) {
        return respond(source, ClaimRuleTransaction.executeSafeSpawn(source.getServer(), () -> {
            // count is the number of entries removed and becomes both the reported figure and the
            // changed value.
            int count = ClaimBlacklistRules.clearItems(source.getServer(), scope);
            return ClaimRuleTransaction.Result.success(count, "Cleared " + count + " item(s) from " + scopeLabel(scope) + " blacklist.");
        }));
    }

    private static int listItems(CommandSourceStack source, String scope) {
        Set<String> items = ClaimBlacklistRules.getItems(source.getServer(), scope);
        source.sendSuccess(() -> Component.literal(scopeLabel(scope) + " item blacklist: "
                + (items.isEmpty() ? "(empty)" : String.join(", ", items))), false);
        // Adding one keeps the result positive even for an empty list, so 0 stays reserved for
        // failures from fail.
        return items.size() + 1;
    }

    private static int changeCarryOn(CommandSourceStack source, String scope, String input, boolean add) {
        String entity = CommandInputs.normalizeEntityEntry(input);
        if (entity.isEmpty()) return fail(source, "Use entity:id or namespace:* (example: customnpcs:*).");
        // A namespace wildcard such as "customnpcs:*" names no single entity, so it gets no id and
        // skips the registry check below.
        ResourceLocation id = entity.endsWith(":*") ? null : ResourceLocation.tryParse(entity);
        // Only a parsed, non-wildcard id is checked against the entity registry before the
        // transaction runs.
        if (id != null && !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            return fail(source, "Unknown entity '" + entity + "'.");
        }
        return respond(source, ClaimRuleTransaction.executeSafeSpawn(source.getServer(), () -> {
            boolean changed = ClaimBlacklistRules.changeCarryOn(source.getServer(), scope, entity, add);
            return ClaimRuleTransaction.Result.success(changed ? 1 : 0,
                    entity + (add ? " added to " : " removed from ") + scopeLabel(scope)
                            + " Carry On blacklist" + (changed ? "." : " (no change)."));
        }));
    }

    private static int listCarryOn(CommandSourceStack source, String scope) {
        Set<String> entities = ClaimBlacklistRules.getCarryOnEntities(source.getServer(), scope);
        source.sendSuccess(() -> Component.literal(scopeLabel(scope) + " Carry On blacklist: "
                + (entities.isEmpty() ? "(empty)" : String.join(", ", entities))), false);
        return entities.size() + 1;
    }

    /**
     * Transaction failures are routed through fail and return 0; on success the result is changed
     * plus one, so clearing three entries returns 4 and a no-op add returns 1.
     */
    private static int respond(CommandSourceStack source, ClaimRuleTransaction.Result result) {
        if (!result.success()) return fail(source, result.message());
        // The true flag also broadcasts the feedback to other operators, which matters because
        // this command alters shared rules.
        source.sendSuccess(() -> Component.literal(result.message() + " Use /safespawn undo to revert."), true);
        return result.changed() + 1;
    }

    private static int fail(CommandSourceStack source, String message) {
        source.sendFailure(Component.literal(message));
        return 0;
    }

    /**
     * The comparisons ignore case; any other scope is shown as a subclaim label, e.g. "farm" gives
     * "OPAC subclaim 'farm'".
     */
    private static String scopeLabel(String scope) {
        if ("global".equalsIgnoreCase(scope)) return "all claims";
        if ("main".equalsIgnoreCase(scope)) return "main server claim";
        return "OPAC subclaim '" + scope + "'";
    }
}
