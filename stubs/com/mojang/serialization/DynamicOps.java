// Stand-in for Mojang's DynamicOps: how codecs build and read values of one serialized form (e.g. NBT tags).
package com.mojang.serialization;

import java.util.Map;

public interface DynamicOps<T> {
    T createString(String value);

    T createInt(int value);

    T createDouble(double value);

    T createBoolean(boolean value);

    /** A map whose keys were made with {@link #createString}. */
    T createMap(Map<T, T> map);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    /** The entry under key of a map, an error when input is no map or lacks the key. */
    DataResult<T> get(T input, String key);
}
