/*
 * Snapshots one entity's titan state and carries it as the titan_state payload: deployment
 * progress, active and cooldown timers, current and queued action codes, held entity, action
 * serial, hold timer and next punch. The codec only moves fields and checks no ranges.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record TitanStatePayload(int entityId, boolean requested, float deployment, int activeTicksRemaining,
                                int cooldownTicks, byte action, int actionTicksRemaining, int actionDuration,
                                int heldEntityId,
                                int actionSerial, byte queuedAction, int holdTicksRemaining,
                                byte nextPunch) implements CustomPacketPayload {
    public static final Type<TitanStatePayload> TYPE = new Type<>(MivaRen.id("titan_state"));
    /**
     * Encoder, decoder and record components all list the same thirteen fields in one order.
     * Several neighbours share a type, such as actionTicksRemaining and actionDuration, so a swap
     * on one side still compiles but silently exchanges values.
     */
    public static final StreamCodec<FriendlyByteBuf, TitanStatePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.m_130130_(payload.entityId());
                buffer.writeBoolean(payload.requested());
                buffer.writeFloat(payload.deployment());
                buffer.m_130130_(payload.activeTicksRemaining());
                buffer.m_130130_(payload.cooldownTicks());
                buffer.writeByte(payload.action());
                buffer.m_130130_(payload.actionTicksRemaining());
                buffer.m_130130_(payload.actionDuration());
                // heldEntityId alone uses writeInt, a fixed four bytes, so the decoder must use
                // readInt at this position rather than m_130242_.
                buffer.writeInt(payload.heldEntityId());
                buffer.m_130130_(payload.actionSerial());
                buffer.writeByte(payload.queuedAction());
                buffer.m_130130_(payload.holdTicksRemaining());
                buffer.writeByte(payload.nextPunch());
            },
            buffer -> new TitanStatePayload(
                    buffer.m_130242_(), buffer.readBoolean(), buffer.readFloat(), buffer.m_130242_(),
                    buffer.m_130242_(), buffer.readByte(), buffer.m_130242_(), buffer.m_130242_(),
                    buffer.readInt(), buffer.m_130242_(), buffer.readByte(), buffer.m_130242_(), buffer.readByte()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
