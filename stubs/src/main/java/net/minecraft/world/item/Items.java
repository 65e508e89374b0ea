// Stand-in for Minecraft's Items: a few vanilla items and the "minecraft:creeper_igniters" tag.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class Items {
    public static final Item STONE = BuiltInRegistries.ITEM.register("stone", new Item());
    public static final Item TNT = BuiltInRegistries.ITEM.register("tnt", new Item());
    public static final Item LAVA_BUCKET = BuiltInRegistries.ITEM.register("lava_bucket", new Item());
    public static final Item FLINT_AND_STEEL = BuiltInRegistries.ITEM.register("flint_and_steel", new Item());
    public static final Item FIRE_CHARGE = BuiltInRegistries.ITEM.register("fire_charge", new Item());

    static {
        // Minecraft binds this tag from data-pack files at load; here it is fixed to these two
        // items.
        BuiltInRegistries.ITEM.bindTag(TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("creeper_igniters")),
                Set.of(FLINT_AND_STEEL, FIRE_CHARGE));
    }

    private Items() {
    }
}
