// Stand-in for Minecraft's MappedRegistry: the registry implementation, entries kept in registration order.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> idOf = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Refuses a second entry under the same id and a second id for the same entry. */
    public void register(ResourceKey<T> entryKey, T value) {
        // Never frozen here, so late registration succeeds, unlike Minecraft, which then throws.
        ResourceLocation id = entryKey.location();
        if (byId.containsKey(id) || idOf.containsKey(value)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + key.location());
        }
        byId.put(id, value);
        idOf.put(value, id);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    @Override
    public ResourceLocation getKey(T value) {
        return idOf.get(value);
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
