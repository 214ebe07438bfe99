/*
 * Packet carrying only a sequence number that identifies a hammer ridge action, with the same
 * shape as HammerAttackPayload but its own type id.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record HammerRidgePayload(int sequence) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<HammerRidgePayload> TYPE =
			new CustomPacketPayload.Type<>(MivaRen.id("hammer_ridge"));

	/**
	 * Encoded exactly like HammerAttackPayload; only TYPE tells the two apart, so both ids must
	 * stay distinct.
	 */
	public static final StreamCodec<FriendlyByteBuf, HammerRidgePayload> STREAM_CODEC = StreamCodec.of(
			(buf, value) -> buf.m_130130_(value.sequence()),
			buf -> new HammerRidgePayload(buf.m_130242_())
	);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
