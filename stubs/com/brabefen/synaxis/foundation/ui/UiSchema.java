// Stand-in for Synaxis's UiSchema: the description of a block's configuration screen, recorded call by call.
package com.brabefen.synaxis.foundation.ui;

import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.state.StateKey;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Pages, groups, elements and their modifiers in the order they were declared; modifiers refer to the element before them. */
public record UiSchema(List<Entry> entries) {
    /** One declaration, e.g. {@code ("number", [key])} or {@code ("range", [min, max])}. */
    public record Entry(String kind, List<Object> args) {
    }

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public UiSchema build() {
            return new UiSchema(List.copyOf(entries));
        }

        private Builder add(String kind, Object... args) {
            entries.add(new Entry(kind, List.of(args)));
            return this;
        }

        public Builder page(String id, Component title) {
            return add("page", id, title);
        }

        public Builder group(String id, Component title) {
            return add("group", id, title);
        }

        public Builder text(StateKey<String> key) {
            return add("text", key);
        }

        public Builder number(StateKey<Double> key) {
            return add("number", key);
        }

        public Builder toggle(StateKey<Boolean> key) {
            return add("toggle", key);
        }

        public <T> Builder option(StateKey<T> key, OptionSet<T> options) {
            return add("option", key, options);
        }

        public Builder readonly(StateKey<?> key) {
            return add("readonly", key);
        }

        public Builder action(String id) {
            return add("action", id);
        }

        public Builder id(String id) {
            return add("id", id);
        }

        public Builder label(Component label) {
            return add("label", label);
        }

        public Builder labelTooltip(Component tooltip) {
            return add("labelTooltip", tooltip);
        }

        public Builder valueTooltip(Component tooltip) {
            return add("valueTooltip", tooltip);
        }

        public Builder command(CommandKey<?> command) {
            return add("command", command);
        }

        public Builder range(double min, double max) {
            return add("range", min, max);
        }

        public Builder format(String format) {
            return add("format", format);
        }

        public Builder unit(Component unit) {
            return add("unit", unit);
        }
    }
}
