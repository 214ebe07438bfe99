/*
 * Snapshot of one entity's aura state: an equipped flag, three floats for charge, damageGain and
 * killGain, and two ints for streak and streakSerial. The encoder and decoder walk the fields in
 * the same order, with ints through m_130130_ and m_130242_ and the flag and floats through the
 * plain write and read pairs, so any change must be made on both sides together.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record AuraStatePayload(int entityId, boolean equipped, float charge, float damageGain, float killGain,
    int streak, int streakSerial) implements CustomPacketPayload {

    public static final Type<AuraStatePayload> TYPE = new Type<>(MivaRen.id("aura_state"));
    public static final StreamCodec<FriendlyByteBuf, AuraStatePayload> STREAM_CODEC = StreamCodec.of(
        (b, p) -> {
            b.m_130130_(p.entityId);
            b.writeBoolean(p.equipped);
            b.writeFloat(p.charge);
            b.writeFloat(p.damageGain);
            b.writeFloat(p.killGain);
            b.m_130130_(p.streak);
            b.m_130130_(p.streakSerial);
        },
        b -> new AuraStatePayload(b.m_130242_(), b.readBoolean(), b.readFloat(),
            b.readFloat(), b.readFloat(), b.m_130242_(), b.m_130242_()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
