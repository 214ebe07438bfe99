/*
 * StreamCodec constants for FriendlyByteBuf, each built with StreamCodec.of from a matching pair
 * of buffer write and read methods.
 */
package dev.mivaren.backport.network;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT = StreamCodec.of(
        (buffer, value) -> buffer.m_130130_(value), FriendlyByteBuf::m_130242_);

    /**
     * Java unboxes the Boolean on write, so encoding a null value throws.
     */
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL = StreamCodec.of(
        (buffer, value) -> buffer.writeBoolean(value), FriendlyByteBuf::readBoolean);
}
