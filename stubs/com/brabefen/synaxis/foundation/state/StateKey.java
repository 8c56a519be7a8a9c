// Stand-in for Synaxis's StateKey: the identity, codec and default value of one block-entity state field.
package com.brabefen.synaxis.foundation.state;

import com.mojang.serialization.Codec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/** Keys are singletons compared by identity; fields sync through the block entity's update tag, so only the codec is kept. */
public final class StateKey<T> {
    private final ResourceLocation id;
    private final Codec<T> codec;
    private final T defaultValue;

    private StateKey(ResourceLocation id, Codec<T> codec, T defaultValue) {
        this.id = id;
        this.codec = codec;
        this.defaultValue = defaultValue;
    }

    public static StateKey<String> string(ResourceLocation id, String defaultValue) {
        return new StateKey<>(id, Codec.STRING, defaultValue);
    }

    public static StateKey<Double> doubleKey(ResourceLocation id, double defaultValue) {
        return new StateKey<>(id, Codec.DOUBLE, defaultValue);
    }

    public static StateKey<Boolean> bool(ResourceLocation id, boolean defaultValue) {
        return new StateKey<>(id, Codec.BOOL, defaultValue);
    }

    public static <T> StateKey<T> of(ResourceLocation id, Codec<T> codec,
                                     StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec, T defaultValue) {
        return new StateKey<>(id, codec, defaultValue);
    }

    public ResourceLocation id() {
        return id;
    }

    public Codec<T> codec() {
        return codec;
    }

    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
