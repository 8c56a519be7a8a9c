// Stand-in for NeoForge's DeferredRegister: entries of one registry, registered when the register event for it comes.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

/**
 * Queues named suppliers and registers them through RegisterEvent for its registry.
 */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ?>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    /** The supplier runs during the register event, in the order the entries were added. */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        DeferredHolder<T, I> holder = DeferredHolder.create(registryKey, ResourceLocation.fromNamespaceAndPath(namespace, name));
        // A repeated name is not refused here, unlike NeoForge, which throws.
        entries.put(holder, supplier);
        return holder;
    }

    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    private void addEntries(RegisterEvent event) {
        entries.forEach((holder, supplier) -> event.register(registryKey, holder.getId(), supplier::get));
    }
}
