// Stand-in for Registrate's NonNullFunction: a function that never yields null.
package com.tterrag.registrate.util.nullness;

@FunctionalInterface
public interface NonNullFunction<T, R> {
    R apply(T t);
}
