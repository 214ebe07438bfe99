/*
 * Sends one flag, killed, which the codec writes and reads back as a single boolean under the
 * juggernaut_hit_confirm type.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record JuggernautHitConfirmPayload(boolean killed) implements CustomPacketPayload {
    public static final Type<JuggernautHitConfirmPayload> TYPE = new Type<>(MivaRen.id("juggernaut_hit_confirm"));
    /**
     * The payload is exactly one boolean, so a reader that reads anything else fails or gets the
     * wrong value.
     */
    public static final StreamCodec<FriendlyByteBuf, JuggernautHitConfirmPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeBoolean(payload.killed()),
            buffer -> new JuggernautHitConfirmPayload(buffer.readBoolean())
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
