// Stand-in for Registrate's NonNullSupplier: a supplier that never yields null.
package com.tterrag.registrate.util.nullness;

import java.util.Objects;
import java.util.function.Supplier;

@FunctionalInterface
public interface NonNullSupplier<T> extends Supplier<T> {
    /** Asks the given supplier once, on the first get, and keeps its answer. */
    static <T> NonNullSupplier<T> lazy(Supplier<T> supplier) {
        return new NonNullSupplier<>() {
            private T value;

            @Override
            public synchronized T get() {
                if (value == null) {
                    value = Objects.requireNonNull(supplier.get(), "lazy value");
                }
                return value;
            }
        };
    }
}
