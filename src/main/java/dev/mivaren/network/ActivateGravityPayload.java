/*
 * Carries a single int, pressSequence, as a payload whose type() returns the one static TYPE built
 * from the id activate_gravity.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record ActivateGravityPayload(int pressSequence) implements CustomPacketPayload {
    public static final Type<ActivateGravityPayload> TYPE = new Type<>(MivaRen.id("activate_gravity"));
    /**
     * The encoder writes with m_130130_ and the decoder reads with m_130242_, so these two calls
     * must stay paired or the int is misread.
     */
    public static final StreamCodec<FriendlyByteBuf, ActivateGravityPayload> STREAM_CODEC = StreamCodec.of(
        (buffer, payload) -> buffer.m_130130_(payload.pressSequence),
        buffer -> new ActivateGravityPayload(buffer.m_130242_())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
