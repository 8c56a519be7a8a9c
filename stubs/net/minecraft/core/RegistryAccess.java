// Stand-in for Minecraft's RegistryAccess: the registries a world reads; every world here reads the built-in ones.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
}
