// Stand-in for Synaxis's StateKey: the identity, codec and default value of one block-entity state field.
package com.brabefen.synaxis.foundation.state;

import com.mojang.serialization.Codec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * Keys are singletons compared by identity. A field's default is the initial value of the block entity's
 * backing field, and fields sync through the block entity's update tag, so only the id and codec are kept.
 */
public final class StateKey<T> {
    private final ResourceLocation id;
    private final Codec<T> codec;

    private StateKey(ResourceLocation id, Codec<T> codec) {
        this.id = id;
        this.codec = codec;
    }

    public static StateKey<String> string(ResourceLocation id, String defaultValue) {
        return new StateKey<>(id, Codec.STRING);
    }

    public static StateKey<Double> doubleKey(ResourceLocation id, double defaultValue) {
        return new StateKey<>(id, Codec.DOUBLE);
    }

    public static StateKey<Boolean> bool(ResourceLocation id, boolean defaultValue) {
        return new StateKey<>(id, Codec.BOOL);
    }

    public static <T> StateKey<T> of(ResourceLocation id, Codec<T> codec,
                                     StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec, T defaultValue) {
        return new StateKey<>(id, codec);
    }

    public ResourceLocation id() {
        return id;
    }

    public Codec<T> codec() {
        return codec;
    }
}
