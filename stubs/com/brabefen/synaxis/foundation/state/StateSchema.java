// Stand-in for Synaxis's StateSchema: the declared state fields of a block entity, in declaration order.
package com.brabefen.synaxis.foundation.state;

import com.mojang.serialization.DynamicOps;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class StateSchema {
    private final Map<StateKey<?>, Field<?>> fields;

    private StateSchema(Map<StateKey<?>, Field<?>> fields) {
        this.fields = Collections.unmodifiableMap(fields);
    }

    /** The field declared for {@code key}, or null. */
    @SuppressWarnings("unchecked")
    public <T> Field<T> field(StateKey<T> key) {
        return (Field<T>) fields.get(key);
    }

    /** Writes the value of each selected field under its key id, in declaration order. */
    public void save(CompoundTag tag, DynamicOps<Tag> ops, Predicate<Field<?>> selected) {
        for (Field<?> field : fields.values()) {
            if (selected.test(field)) {
                field.save(tag, ops);
            }
        }
    }

    /** Reads each selected field present in {@code tag}, in declaration order, through its validator and setter. */
    public void load(CompoundTag tag, DynamicOps<Tag> ops, Predicate<Field<?>> selected) {
        for (Field<?> field : fields.values()) {
            if (selected.test(field) && tag.contains(field.key.id().toString())) {
                field.load(tag.get(field.key.id().toString()), ops);
            }
        }
    }

    public static final class Builder {
        private final Map<StateKey<?>, Field<?>> fields = new LinkedHashMap<>();

        public <T> Field<T> field(StateKey<T> key) {
            Field<T> field = new Field<>(key);
            fields.put(key, field);
            return field;
        }

        public StateSchema build() {
            return new StateSchema(new LinkedHashMap<>(fields));
        }
    }

    /** One field and, while the schema is declared, its builder. */
    public static final class Field<T> {
        private final StateKey<T> key;
        private boolean persistent;
        private boolean editable;
        private final Set<SyncTarget> syncTargets = EnumSet.noneOf(SyncTarget.class);
        private Predicate<T> validator = value -> true;
        private int throttle;
        private Supplier<T> getter;
        private Consumer<T> setter;

        private Field(StateKey<T> key) {
            this.key = key;
        }

        /** Saved with the block entity. */
        public Field<T> persistent() {
            persistent = true;
            return this;
        }

        /** Not saved. */
        public Field<T> runtime() {
            persistent = false;
            return this;
        }

        /** May be changed by commands from clients. */
        public Field<T> editable() {
            editable = true;
            return this;
        }

        /** Produced on the server; every field is written only there, so this changes nothing. */
        public Field<T> serverOnly() {
            return this;
        }

        public Field<T> sync(SyncTarget... targets) {
            Collections.addAll(syncTargets, targets);
            return this;
        }

        public Field<T> validate(Predicate<T> validator) {
            this.validator = validator;
            return this;
        }

        /** A change of this field alone sends the block entity to clients at most once every {@code ticks} ticks. */
        public Field<T> throttle(int ticks) {
            throttle = ticks;
            return this;
        }

        public Field<T> bind(Supplier<T> getter, Consumer<T> setter) {
            this.getter = getter;
            this.setter = setter;
            return this;
        }

        /** Bound to a getter only: shown, never set. */
        public Field<T> readOnly(Supplier<T> getter) {
            this.getter = getter;
            return this;
        }

        public boolean isPersistent() {
            return persistent;
        }

        public boolean isEditable() {
            return editable;
        }

        public boolean isSynced() {
            return !syncTargets.isEmpty();
        }

        public int throttleTicks() {
            return throttle;
        }

        public T get() {
            return getter.get();
        }

        /** Validates {@code value} and hands it to the setter; false when refused or read-only. */
        public boolean set(T value) {
            if (setter == null || !validator.test(value)) {
                return false;
            }
            setter.accept(value);
            return true;
        }

        private void save(CompoundTag tag, DynamicOps<Tag> ops) {
            key.codec().encodeStart(ops, getter.get()).result().ifPresent(encoded -> tag.put(key.id().toString(), encoded));
        }

        private void load(Tag encoded, DynamicOps<Tag> ops) {
            key.codec().parse(ops, encoded).result().ifPresent(this::set);
        }
    }
}
