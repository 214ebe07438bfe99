/*
 * Carries a single client tick number as the titan_jump payload, written with m_130130_ and read
 * back with m_130242_.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record TitanJumpPayload(int clientTick) implements CustomPacketPayload {
    /**
     * Every instance reports this one shared TYPE through type(), whatever its clientTick.
     */
    public static final Type<TitanJumpPayload> TYPE = new Type<>(MivaRen.id("titan_jump"));
    public static final StreamCodec<FriendlyByteBuf, TitanJumpPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.m_130130_(payload.clientTick()),
            buffer -> new TitanJumpPayload(buffer.m_130242_()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
