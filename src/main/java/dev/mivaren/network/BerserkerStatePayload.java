/*
 * Snapshot of one entity's berserker state: seven ints (entityId, phase, elapsed, source, serial,
 * activeTicks, cooldownTicks) followed by yaw and pitch floats. The decoder mirrors the encoder's
 * order exactly and relies on left-to-right argument evaluation, so fields must be added or moved
 * on both sides at once.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record BerserkerStatePayload(int entityId, int phase, int elapsed, int source, int serial, int activeTicks,
    int cooldownTicks, float yaw, float pitch) implements CustomPacketPayload {
    public static final Type<BerserkerStatePayload> TYPE = new Type<>(MivaRen.id("berserker_state"));
    public static final StreamCodec<FriendlyByteBuf, BerserkerStatePayload> STREAM_CODEC = StreamCodec.of(
        (b, p) -> {
            b.m_130130_(p.entityId); b.m_130130_(p.phase); b.m_130130_(p.elapsed); b.m_130130_(p.source);
            b.m_130130_(p.serial); b.m_130130_(p.activeTicks); b.m_130130_(p.cooldownTicks);
            b.writeFloat(p.yaw); b.writeFloat(p.pitch);
        },
        b -> new BerserkerStatePayload(b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(),
            b.m_130242_(), b.m_130242_(), b.readFloat(), b.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
