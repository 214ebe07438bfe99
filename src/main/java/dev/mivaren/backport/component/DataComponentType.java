/*
 * Defines component keys that pair a string id with a Codec, plus a builder that requires the
 * codec and ignores any stream codec. ItemData uses the id as the NBT entry name and the codec to
 * convert values.
 */
package dev.mivaren.backport.component;

import com.mojang.serialization.Codec;

import dev.mivaren.backport.network.StreamCodec;

import java.util.Objects;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** NBT-backed stand-in for the DataComponentType registry object. */
public record DataComponentType<T>(String id, Codec<T> codec) {
    /**
     * Key of the registry these types are registered under, named aegis_backport:components.
     */
    public static final ResourceKey<Registry<DataComponentType<?>>> KEY =
            ResourceKey.m_135788_(new ResourceLocation("aegis_backport", "components"));

    public static final class Builder<T> {
        private Codec<T> codec;

        /**
         * If called more than once, the last codec wins.
         */
        public Builder<T> persistent(Codec<T> value) {
            codec = value;
            return this;
        }

        /** Network serialization is a no-op here; NBT is the source of truth. */
        public Builder<T> networkSynchronized(StreamCodec<?, T> value) {
            return this;
        }

        /**
         * Throws NullPointerException naming the id when persistent was never called; the builder
         * can build more than once.
         */
        public DataComponentType<T> build(String id) {
            return new DataComponentType<>(id, Objects.requireNonNull(codec, "NBT codec required for " + id));
        }
    }
}
