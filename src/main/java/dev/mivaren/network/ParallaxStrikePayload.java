/*
 * Pairs a target entity id with a sequence number, both written with m_130130_ and read with
 * m_130242_.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record ParallaxStrikePayload(int targetId, int sequence) implements CustomPacketPayload {
    public static final Type<ParallaxStrikePayload> TYPE = new Type<>(MivaRen.id("parallax_strike"));
    /**
     * On the wire targetId comes before sequence. Both are plain ints, so swapping the order on
     * one side would silently exchange them.
     */
    public static final StreamCodec<FriendlyByteBuf, ParallaxStrikePayload> STREAM_CODEC = StreamCodec.of((buffer, payload) -> { buffer.m_130130_(payload.targetId); buffer.m_130130_(payload.sequence); }, buffer -> new ParallaxStrikePayload(buffer.m_130242_(), buffer.m_130242_()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
