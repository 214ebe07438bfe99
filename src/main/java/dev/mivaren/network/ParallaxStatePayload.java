/*
 * Holds one entity's parallax counters under its entity id: active ticks, cooldown ticks and
 * intercepts.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record ParallaxStatePayload(int entityId, int activeTicks, int cooldownTicks, int intercepts) implements CustomPacketPayload {
    public static final Type<ParallaxStatePayload> TYPE = new Type<>(MivaRen.id("parallax_state"));
    /**
     * All four ints go out through m_130130_ and come back through m_130242_ in declaration order.
     * A new field must be added at the same position in both lambdas.
     */
    public static final StreamCodec<FriendlyByteBuf, ParallaxStatePayload> STREAM_CODEC = StreamCodec.of((buffer, p) -> { buffer.m_130130_(p.entityId); buffer.m_130130_(p.activeTicks); buffer.m_130130_(p.cooldownTicks); buffer.m_130130_(p.intercepts); }, buffer -> new ParallaxStatePayload(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
