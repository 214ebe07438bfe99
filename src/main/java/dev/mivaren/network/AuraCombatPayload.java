/*
 * Packs six ints for one entity's aura combat snapshot into a payload; the codec writes them in
 * declaration order and the decoder reads them back in that same order, so reordering either side
 * shifts every later field.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record AuraCombatPayload(int entityId, int remaining, int startup, int attackAge, int attackSerial, int variant)
    implements CustomPacketPayload {

    public static final Type<AuraCombatPayload> TYPE = new Type<>(MivaRen.id("aura_combat"));
    public static final StreamCodec<FriendlyByteBuf, AuraCombatPayload> STREAM_CODEC = StreamCodec.of(
        (b, p) -> {
            b.m_130130_(p.entityId);
            b.m_130130_(p.remaining);
            b.m_130130_(p.startup);
            b.m_130130_(p.attackAge);
            b.m_130130_(p.attackSerial);
            b.m_130130_(p.variant);
        },
        b -> new AuraCombatPayload(b.m_130242_(), b.m_130242_(), b.m_130242_(),
            b.m_130242_(), b.m_130242_(), b.m_130242_()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
