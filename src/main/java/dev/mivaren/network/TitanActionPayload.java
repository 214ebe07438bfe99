/*
 * Packs one input event, a primary flag and a press sequence number, into a custom payload whose
 * type is the titan_action id.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record TitanActionPayload(boolean primary, int pressSequence) implements CustomPacketPayload {
    public static final Type<TitanActionPayload> TYPE = new Type<>(MivaRen.id("titan_action"));
    /**
     * Decoding reads the boolean and then m_130242_, matching the write order; reordering either
     * side shifts every field after it.
     */
    public static final StreamCodec<FriendlyByteBuf, TitanActionPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeBoolean(payload.primary());
                buffer.m_130130_(payload.pressSequence());
            },
            buffer -> new TitanActionPayload(buffer.readBoolean(), buffer.m_130242_()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
