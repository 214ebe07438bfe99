/*
 * Payload holding only an entity id, written with m_130130_ and read with m_130242_; type()
 * returns the single static TYPE built from the id brawler_drink_effect.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record BrawlerDrinkEffectPayload(int entityId) implements CustomPacketPayload {
    public static final Type<BrawlerDrinkEffectPayload> TYPE = new Type<>(MivaRen.id("brawler_drink_effect"));
    public static final StreamCodec<FriendlyByteBuf, BrawlerDrinkEffectPayload> STREAM_CODEC = StreamCodec.of(
        (b, p) -> b.m_130130_(p.entityId), b -> new BrawlerDrinkEffectPayload(b.m_130242_()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
