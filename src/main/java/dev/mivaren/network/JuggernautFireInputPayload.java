/*
 * Carries three client input flags, firing, spooling and shoulderAim, which the composite codec
 * writes as three booleans and rebuilds through the canonical constructor.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.ByteBufCodecs;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record JuggernautFireInputPayload(boolean firing, boolean spooling, boolean shoulderAim)
        implements CustomPacketPayload {

    public static final Type<JuggernautFireInputPayload> TYPE = new Type<>(MivaRen.id("juggernaut_fire_input"));

    /**
     * The constructor reference receives the decoded values by position, so the order of the codec
     * pairs must match the order of the record components.
     */
    public static final StreamCodec<FriendlyByteBuf, JuggernautFireInputPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, JuggernautFireInputPayload::firing,
            ByteBufCodecs.BOOL, JuggernautFireInputPayload::spooling,
            ByteBufCodecs.BOOL, JuggernautFireInputPayload::shoulderAim,
            JuggernautFireInputPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
