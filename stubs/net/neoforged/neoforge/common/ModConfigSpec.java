// Stand-in for NeoForge's ModConfigSpec: declared config values, filled from a TOML file or left at their defaults.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

/**
 * Builds a flat list of path-keyed values and sets each from a parsed config.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /** A value missing from the file, or refused by its validator, falls back to its default. */
    @Override
    public void acceptConfig(UnmodifiableConfig config) {
        for (ConfigValue<?> value : values) {
            value.accept(config == null ? null : config.get(value.path));
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /**
         * Dropped here; NeoForge attaches the comment to the next value and writes it to the file.
         */
        public Builder comment(String comment) {
            return this;
        }

        public Builder push(String path) {
            currentPath.add(path);
            return this;
        }

        public Builder pop() {
            currentPath.removeLast();
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            BooleanValue value = new BooleanValue(pathOf(path), defaultValue);
            values.add(value);
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            ConfigValue<T> value = new ConfigValue<>(pathOf(path), defaultValue, validator);
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private List<String> pathOf(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.add(path);
            return List.copyOf(full);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            // Gives the default before any config loads, where NeoForge throws.
            return value;
        }

        @SuppressWarnings("unchecked")
        void accept(Object raw) {
            value = raw != null && validator.test(raw) ? (T) raw : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, raw -> raw instanceof Boolean);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }
    }
}
