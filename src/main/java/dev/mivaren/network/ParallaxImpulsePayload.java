/*
 * Sends one world position and a flag between sides. The codec writes x, y and z as doubles and
 * then the boolean. It reads them back in the same order into a new record, and type() returns the
 * shared TYPE.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server-to-client pulse point of a Parallax interception; rebound marks a reflected hit.
 */
public record ParallaxImpulsePayload(double x, double y, double z, boolean rebound) implements CustomPacketPayload {
    public static final Type<ParallaxImpulsePayload> TYPE = new Type<>(MivaRen.id("parallax_impulse"));
    public static final StreamCodec<FriendlyByteBuf, ParallaxImpulsePayload> STREAM_CODEC = StreamCodec.of((buffer, payload) -> {
        // The decoder's constructor arguments are read left to right, so this write order must
        // match them exactly, or the values land in the wrong fields.
        buffer.writeDouble(payload.x); buffer.writeDouble(payload.y); buffer.writeDouble(payload.z);
        buffer.writeBoolean(payload.rebound);
    }, buffer -> new ParallaxImpulsePayload(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readBoolean()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
