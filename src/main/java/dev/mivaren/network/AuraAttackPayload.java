/*
 * Wraps one int sequence as a payload; the codec writes it with m_130130_ and reads it back with
 * m_130242_, so changing either call alone breaks decoding, and type() returns the static TYPE
 * built from the id aura_attack.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/** Aura activation request carrying the client's sequence number. */
public record AuraAttackPayload(int sequence) implements CustomPacketPayload {
    public static final Type<AuraAttackPayload> TYPE = new Type<>(MivaRen.id("aura_attack"));
    public static final StreamCodec<FriendlyByteBuf, AuraAttackPayload> STREAM_CODEC = StreamCodec.of(
        (b, p) -> b.m_130130_(p.sequence), b -> new AuraAttackPayload(b.m_130242_()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
