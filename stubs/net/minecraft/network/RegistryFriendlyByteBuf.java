// Stand-in for Minecraft's RegistryFriendlyByteBuf: a network buffer that knows the registries; only its type is used here.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
