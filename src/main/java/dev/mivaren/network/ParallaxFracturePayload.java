/*
 * Carries an entity id and a duration in ticks to the client, where ModNetwork hands it to
 * ParallaxWorldFractureEffect.accept.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record ParallaxFracturePayload(int entityId, int durationTicks) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ParallaxFracturePayload> TYPE =
            new CustomPacketPayload.Type<>(MivaRen.id("parallax_fracture"));
    public static final StreamCodec<FriendlyByteBuf, ParallaxFracturePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // Both ints are written and read in the same order, entityId then durationTicks;
                // changing the order on only one side would swap the two values.
                buffer.m_130130_(payload.entityId());
                buffer.m_130130_(payload.durationTicks());
            },
            buffer -> new ParallaxFracturePayload(buffer.m_130242_(), buffer.m_130242_())
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
