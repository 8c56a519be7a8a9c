// Stand-in for NeoForge's DeferredHolder: a registry entry by id, readable once the register event has run.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Resolves the key through the built-in registries on every get call.
 */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    /** The registered value; fails before it is registered. */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.registry());
        Object value = registry == null ? null : registry.get(key.location());
        if (value == null) {
            throw new IllegalStateException("Trying to access unbound value: " + key);
        }
        return (T) value;
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    public ResourceLocation getId() {
        return key.location();
    }
}
