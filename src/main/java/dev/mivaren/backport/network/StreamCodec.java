/*
 * A small codec toolkit. of builds a codec from a write function and a read function. Each
 * composite builds a codec for a whole object: it encodes each getter's value with its field codec
 * in order, decodes the fields in the same order, and hands them to a factory, with of underneath.
 */
package dev.mivaren.backport.network;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Encodes values of type {@code T} to, and decodes them from, a buffer of
 * type {@code B}.
 */
public interface StreamCodec<B, T> {
    void encode(B buffer, T value);

    T decode(B buffer);

    /**
     * Returns an anonymous codec that only delegates, so its behaviour is entirely that of the two
     * functions passed in.
     */
    static <B, T> StreamCodec<B, T> of(BiConsumer<B, T> encoder, Function<B, T> decoder) {
        return new StreamCodec<>() {
            @Override
            public void encode(B buffer, T value) { encoder.accept(buffer, value); }
            @Override
            public T decode(B buffer) { return decoder.apply(buffer); }
        };
    }

    /**
     * For example, a record holding one int could use VAR_INT, its accessor as getter and its
     * constructor as factory.
     */
    static <B, A, T> StreamCodec<B, T> composite(StreamCodec<? super B, A> codec,
            Function<T, A> getter, Function<A, T> factory) {
        return of((buffer, value) -> codec.encode(buffer, getter.apply(value)),
            buffer -> factory.apply(codec.decode(buffer)));
    }

    static <B, A, C, D, T> StreamCodec<B, T> composite(
            StreamCodec<? super B, A> c1, Function<T, A> g1,
            StreamCodec<? super B, C> c2, Function<T, C> g2,
            StreamCodec<? super B, D> c3, Function<T, D> g3,
            Make3<A, C, D, T> factory) {
        // Fields are written c1, c2, c3. Because Java evaluates arguments left to right, the
        // factory call decodes them in the same order.
        return of((buffer, value) -> {
            c1.encode(buffer, g1.apply(value));
            c2.encode(buffer, g2.apply(value));
            c3.encode(buffer, g3.apply(value));
        }, buffer -> factory.create(c1.decode(buffer), c2.decode(buffer), c3.decode(buffer)));
    }

    static <B, A, C, D, E, F, T> StreamCodec<B, T> composite(
            StreamCodec<? super B, A> c1, Function<T, A> g1,
            StreamCodec<? super B, C> c2, Function<T, C> g2,
            StreamCodec<? super B, D> c3, Function<T, D> g3,
            StreamCodec<? super B, E> c4, Function<T, E> g4,
            StreamCodec<? super B, F> c5, Function<T, F> g5,
            Make5<A, C, D, E, F, T> factory) {
        // The same ordering rule applies with five fields: the getter order and the factory's
        // parameter order must agree, or fields land in the wrong slots.
        return of((buffer, value) -> {
            c1.encode(buffer, g1.apply(value));
            c2.encode(buffer, g2.apply(value));
            c3.encode(buffer, g3.apply(value));
            c4.encode(buffer, g4.apply(value));
            c5.encode(buffer, g5.apply(value));
        }, buffer -> factory.apply(c1.decode(buffer), c2.decode(buffer),
            c3.decode(buffer), c4.decode(buffer), c5.decode(buffer)));
    }

    /**
     * Needed because java.util.function has no three-argument function type; Make5 fills the same
     * gap for five arguments.
     */
    interface Make3<A, C, D, T> {
        T create(A a, C c, D d);
    }

    interface Make5<A, C, D, E, F, T> {
        T apply(A a, C c, D d, E e, F f);
    }
}
