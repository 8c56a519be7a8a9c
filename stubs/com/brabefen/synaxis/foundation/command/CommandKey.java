// Stand-in for Synaxis's CommandKey: a command id with the codec of its payload; keys are equal by id.
package com.brabefen.synaxis.foundation.command;

import com.brabefen.synaxis.foundation.state.StateKey;
import com.mojang.serialization.Codec;

import net.minecraft.resources.ResourceLocation;

public record CommandKey<T>(ResourceLocation id, Codec<T> codec) {
    /** A command whose payload is a value of {@code state}. */
    public static <T> CommandKey<T> fromState(ResourceLocation id, StateKey<T> state) {
        return new CommandKey<>(id, state.codec());
    }

    public static <T> CommandKey<T> of(ResourceLocation id, Codec<T> codec) {
        return new CommandKey<>(id, codec);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CommandKey<?> key && key.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
