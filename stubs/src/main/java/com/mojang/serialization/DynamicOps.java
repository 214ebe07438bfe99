// Stand-in for the host class com.mojang.serialization.DynamicOps.
package com.mojang.serialization;


// Builds and reads values of one serialized form T (e.g. NBT tags).
public interface DynamicOps<T> {
    T createInt(int value);

    T createBoolean(boolean value);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);
}
