/*
 * Carries a counter flag and a sequence number for a roadwarden action.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record RoadwardenActionPayload(boolean counter, int sequence) implements CustomPacketPayload {
	public static final Type<RoadwardenActionPayload> TYPE = new Type<>(MivaRen.id("roadwarden_action"));
	public static final StreamCodec<FriendlyByteBuf, RoadwardenActionPayload> STREAM_CODEC = StreamCodec.of((b, p) -> {
		// The boolean goes first and the sequence after it via m_130130_. The decoder mirrors this
		// with readBoolean, then m_130242_.
		b.writeBoolean(p.counter); b.m_130130_(p.sequence);
	}, b -> new RoadwardenActionPayload(b.readBoolean(), b.m_130242_()));
	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
