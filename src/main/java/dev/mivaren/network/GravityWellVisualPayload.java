/*
 * Carries a gravity well's position, duration and owner id over the network; STREAM_CODEC writes
 * and reads the three fields in one fixed order, and type() ties every instance to the shared TYPE
 * id.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.Buffers;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/**
 * Server-to-client request to show a gravity well at a position for duration ticks, owned by the
 * entity with ownerId.
 */
public record GravityWellVisualPayload(Vec3 position, int duration, int ownerId) implements CustomPacketPayload {
    public static final Type<GravityWellVisualPayload> TYPE = new Type<>(MivaRen.id("gravity_well_visual"));
    public static final StreamCodec<FriendlyByteBuf, GravityWellVisualPayload> STREAM_CODEC = StreamCodec.of((buffer, payload) -> {
        Buffers.write(buffer, payload.position);
        buffer.m_130130_(payload.duration);
        buffer.m_130130_(payload.ownerId);
    }, buffer -> new GravityWellVisualPayload(Buffers.read(buffer), buffer.m_130242_(), buffer.m_130242_()));
    /**
     * Each instance returns the same TYPE, so every gravity well payload carries the one id.
     */
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
