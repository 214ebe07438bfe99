/*
 * Payload of a single int sequence, written with m_130130_ and read with m_130242_; type() returns
 * the static TYPE built from the id brawler_throw.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record BrawlerThrowPayload(int sequence) implements CustomPacketPayload {
    public static final Type<BrawlerThrowPayload> TYPE = new Type<>(MivaRen.id("brawler_throw"));
    public static final StreamCodec<FriendlyByteBuf, BrawlerThrowPayload> STREAM_CODEC = StreamCodec.of(
        (b, p) -> b.m_130130_(p.sequence), b -> new BrawlerThrowPayload(b.m_130242_()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
