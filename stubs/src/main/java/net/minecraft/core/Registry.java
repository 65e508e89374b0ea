// Stand-in for Minecraft's registries: entries by id, and named tags of entries.
package net.minecraft.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    /** Registers a vanilla entry under "minecraft:path". */
    public <V extends T> V register(String path, V value) {
        byId.put(ResourceLocation.withDefaultNamespace(path), value);
        return value;
    }

    public void bindTag(TagKey<T> tag, Set<T> values) {
        tags.put(tag, Set.copyOf(values));
    }

    public ResourceLocation getKey(T value) {
        for (Map.Entry<ResourceLocation, T> entry : byId.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        // An unregistered value gives null in this stub, unlike Minecraft's defaulted item
        // registry, which gives its default key.
        return null;
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public Optional<Set<T>> getTag(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }
}
