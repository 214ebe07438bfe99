package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Client attack request.  It carries only whether the attack is heavy and a
 * sequence number, no target, point or direction.
 */
public record BerserkerActionPayload(boolean heavy, int sequence) implements CustomPacketPayload {
    /**
     * Channel id shared by client and server registration.
     */
    public static final Type<BerserkerActionPayload> TYPE = new Type<>(MivaRen.id("berserker_action"));
    /**
     * Boolean first, then sequence; the reader relies on this order.
     */
    public static final StreamCodec<FriendlyByteBuf, BerserkerActionPayload> STREAM_CODEC = StreamCodec.of(
        (b, p) -> {
            b.writeBoolean(p.heavy);
            b.m_130130_(p.sequence);
        }, b -> new BerserkerActionPayload(b.readBoolean(), b.m_130242_()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
