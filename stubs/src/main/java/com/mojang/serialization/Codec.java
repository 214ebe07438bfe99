// Stand-in for the host class com.mojang.serialization.Codec.
package com.mojang.serialization;


// Encodes values of type A into any DynamicOps form and decodes them back.
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /**
     * Null gives an error result in these codecs; the library's INT and BOOL unbox it and throw.
     */
    Codec<Integer> INT = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer value) {
            return value == null ? DataResult.error("null int") : DataResult.success(ops.createInt(value));
        }

        @Override
        public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).flatMap(n -> DataResult.success(n.intValue()));
        }

        @Override
        public String toString() {
            return "Int";
        }
    };

    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean value) {
            return value == null ? DataResult.error("null bool") : DataResult.success(ops.createBoolean(value));
        }

        @Override
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }

        @Override
        public String toString() {
            return "Bool";
        }
    };

    // Ints in [min, max]; values outside fail both ways.
    static Codec<Integer> intRange(int min, int max) {
        return new Codec<>() {
            private DataResult<Integer> check(Integer v) {
                return v != null && v >= min && v <= max ? DataResult.success(v)
                        : DataResult.error("Value " + v + " outside of range [" + min + ":" + max + "]");
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer value) {
                return check(value).flatMap(v -> INT.encodeStart(ops, v));
            }

            @Override
            public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
                return INT.parse(ops, input).flatMap(this::check);
            }

            @Override
            public String toString() {
                return "IntRange[" + min + "-" + max + "]";
            }
        };
    }
}
