/*
 * Reports one impact through STREAM_CODEC: an action code, an outcome from MISS to SURFACE and a
 * strength byte. contactOutcome() derives the outcome from two flags, and valid() bounds all three
 * fields after decoding.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record TitanImpactPayload(byte action, byte outcome, byte strength) implements CustomPacketPayload {
    public static final byte MISS = 0;
    public static final byte HIT = 1;
    public static final byte BLOCKED = 2;
    public static final byte REJECTED = 3;
    public static final byte RELEASE = 4;
    public static final byte SURFACE = 5;
    public static final Type<TitanImpactPayload> TYPE = new Type<>(MivaRen.id("titan_impact"));
    public static final StreamCodec<FriendlyByteBuf, TitanImpactPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeByte(payload.action());
                buffer.writeByte(payload.outcome());
                buffer.writeByte(payload.strength());
            },
            buffer -> new TitanImpactPayload(buffer.readByte(), buffer.readByte(), buffer.readByte()));

    /**
     * accepted wins over shield: (true, true) gives HIT, (false, true) gives BLOCKED, and (false,
     * false) gives REJECTED.
     */
    public static byte contactOutcome(boolean accepted, boolean shield) {
        return accepted ? HIT : shield ? BLOCKED : REJECTED;
    }

    public boolean valid() {
        // Action codes 0 and 3 are refused. strength is compared unsigned, so the byte -106 counts
        // as 150 and passes, while -1 counts as 255 and fails.
        return (this.action == 1 || this.action == 2
                || this.action == 4 || this.action == 5
                || this.action == 6 || this.action == 7)
                && this.outcome >= MISS && this.outcome <= SURFACE
                && Byte.toUnsignedInt(this.strength) <= 150;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
