/*
 * Carries the juggernaut state of one entity, identified by entityId: the active, firing and
 * overheated flags, four float levels, two tick counters and two serials. The codec writes all
 * twelve components in declaration order, with ints through m_130130_ and booleans and floats as
 * fixed-width values. The decoder reads them back in the same order.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record JuggernautStatePayload(
        int entityId,
        boolean active,
        float deployment,
        float heat,
        float spin,
        boolean firing,
        boolean overheated,
        float stabilization,
        int overheatTicksRemaining,
        int redeployCooldownTicks,
        int braceImpactSerial,
        int shotSerial
) implements CustomPacketPayload {
    public static final Type<JuggernautStatePayload> TYPE = new Type<>(MivaRen.id("juggernaut_state"));
    public static final StreamCodec<FriendlyByteBuf, JuggernautStatePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // Each write below must keep the same position as the matching read in the
                // decoder, or every later field is misread.
                buffer.m_130130_(payload.entityId());
                buffer.writeBoolean(payload.active());
                buffer.writeFloat(payload.deployment());
                buffer.writeFloat(payload.heat());
                buffer.writeFloat(payload.spin());
                buffer.writeBoolean(payload.firing());
                buffer.writeBoolean(payload.overheated());
                buffer.writeFloat(payload.stabilization());
                buffer.m_130130_(payload.overheatTicksRemaining());
                buffer.m_130130_(payload.redeployCooldownTicks());
                buffer.m_130130_(payload.braceImpactSerial());
                buffer.m_130130_(payload.shotSerial());
            },
            buffer -> new JuggernautStatePayload(
                    buffer.m_130242_(),
                    buffer.readBoolean(),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readFloat(),
                    buffer.m_130242_(),
                    buffer.m_130242_(),
                    buffer.m_130242_(),
                    buffer.m_130242_()
            )
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
