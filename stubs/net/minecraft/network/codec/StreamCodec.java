// Stand-in for Minecraft's StreamCodec: writes values to a network buffer; only its type is used here.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
}
