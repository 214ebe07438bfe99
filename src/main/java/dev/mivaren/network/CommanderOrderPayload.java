/*
 * Payload of one int sequence and one boolean primary flag; the int goes through m_130130_ and
 * m_130242_, the flag through writeBoolean and readBoolean, and the decoder reads them in the
 * order they were written.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record CommanderOrderPayload(int sequence, boolean primary) implements CustomPacketPayload {
    public static final Type<CommanderOrderPayload> TYPE = new Type<>(MivaRen.id("commander_order"));
    public static final StreamCodec<FriendlyByteBuf, CommanderOrderPayload> STREAM_CODEC = StreamCodec.of(
        (b, p) -> {
            b.m_130130_(p.sequence);
            b.writeBoolean(p.primary);
        },
        b -> new CommanderOrderPayload(b.m_130242_(), b.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
