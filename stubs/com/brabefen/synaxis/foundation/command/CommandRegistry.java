// Stand-in for Synaxis's CommandRegistry: the commands a block entity accepts from clients, dispatched by id.
package com.brabefen.synaxis.foundation.command;

import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.mojang.serialization.DynamicOps;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public final class CommandRegistry {
    @FunctionalInterface
    public interface Handler<T> {
        void handle(@Nullable Player sender, T payload);
    }

    private final StateSchema schema;
    private final Consumer<StateKey<?>> fieldChanged;
    private final Map<ResourceLocation, Entry<?>> entries = new HashMap<>();

    /** @param fieldChanged told about each field a set-field command changed */
    public CommandRegistry(StateSchema schema, Consumer<StateKey<?>> fieldChanged) {
        this.schema = schema;
        this.fieldChanged = fieldChanged;
    }

    public <T> void register(CommandKey<T> command, Handler<T> handler) {
        entries.put(command.id(), new Entry<>(command, (sender, payload) -> {
            handler.handle(sender, payload);
            return true;
        }));
    }

    /** The payload is the new value of {@code field}, which must be editable. */
    public <T> void registerSetField(CommandKey<T> command, StateKey<T> field) {
        entries.put(command.id(), new Entry<>(command, (sender, payload) -> setField(field, payload)));
    }

    private <T> boolean setField(StateKey<T> key, T value) {
        StateSchema.Field<T> field = schema.field(key);
        if (field == null || !field.isEditable() || !field.set(value)) {
            return false;
        }
        fieldChanged.accept(key);
        return true;
    }

    /**
     * Decodes {@code payload} (null reads as an empty map, which action commands take) with the command's codec and runs it.
     * False for an unknown id, a payload that does not decode, a field that is not editable or a refused value.
     */
    public boolean dispatch(ResourceLocation id, @Nullable Tag payload, DynamicOps<Tag> ops, @Nullable Player sender) {
        Entry<?> entry = entries.get(id);
        return entry != null && entry.run(payload, ops, sender);
    }

    private record Entry<T>(CommandKey<T> command, BiPredicate<Player, T> action) {
        boolean run(@Nullable Tag payload, DynamicOps<Tag> ops, @Nullable Player sender) {
            Optional<T> value = command.codec().parse(ops, payload == null ? ops.createMap(Map.of()) : payload).result();
            return value.isPresent() && action.test(sender, value.get());
        }
    }
}
