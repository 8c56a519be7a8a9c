// Stand-in for Minecraft's HolderLookup: access to registries while reading and writing saved data.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.RegistryOps;

public interface HolderLookup {
    interface Provider {
        /** The ops to encode and decode with, carrying this provider. */
        default <T> RegistryOps<T> createSerializationContext(DynamicOps<T> ops) {
            return RegistryOps.create(ops, this);
        }
    }
}
