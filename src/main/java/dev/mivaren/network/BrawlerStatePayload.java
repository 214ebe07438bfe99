/*
 * Eight ints describing one entity's brawler state, from available and phase through boost,
 * cooldown and active tick counts, are encoded in declaration order with m_130130_ and decoded in
 * that order with m_130242_.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record BrawlerStatePayload(int entityId, int available, int phase, int phaseTicks, int boostStacks,
    int boostTicks, int cooldownTicks, int activeTicks) implements CustomPacketPayload {

    public static final Type<BrawlerStatePayload> TYPE = new Type<>(MivaRen.id("brawler_state"));
    public static final StreamCodec<FriendlyByteBuf, BrawlerStatePayload> STREAM_CODEC = StreamCodec.of(
        (b, p) -> {
            b.m_130130_(p.entityId);
            b.m_130130_(p.available);
            b.m_130130_(p.phase);
            b.m_130130_(p.phaseTicks);
            b.m_130130_(p.boostStacks);
            b.m_130130_(p.boostTicks);
            b.m_130130_(p.cooldownTicks);
            b.m_130130_(p.activeTicks);
        },
        b -> new BrawlerStatePayload(
            b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(),
            b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
