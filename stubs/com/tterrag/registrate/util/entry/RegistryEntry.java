// Stand-in for Registrate's RegistryEntry: an object built and registered when its registry's register event runs.
package com.tterrag.registrate.util.entry;

import com.tterrag.registrate.util.nullness.NonNullSupplier;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.RegisterEvent;

public class RegistryEntry<R, T extends R> implements NonNullSupplier<T> {
    private final ResourceKey<? extends Registry<R>> registry;
    private final ResourceLocation id;
    private final Supplier<T> factory;
    private T value;

    public RegistryEntry(ResourceKey<? extends Registry<R>> registry, ResourceLocation id, Supplier<T> factory) {
        this.registry = registry;
        this.id = id;
        this.factory = factory;
    }

    /** Builds and registers the object when the event is for this entry's registry. */
    public void register(RegisterEvent event) {
        event.register(registry, id, () -> value = factory.get());
    }

    @Override
    public T get() {
        if (value == null) {
            throw new IllegalStateException(id + " is not registered yet");
        }
        return value;
    }
}
