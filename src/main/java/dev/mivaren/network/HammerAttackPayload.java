/*
 * Packet carrying only a sequence number that identifies a hammer attack.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record HammerAttackPayload(int sequence) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<HammerAttackPayload> TYPE = new CustomPacketPayload.Type<>(MivaRen.id("hammer_attack"));

	/**
	 * The sequence is written with m_130130_ and read back with the matching m_130242_.
	 */
	public static final StreamCodec<FriendlyByteBuf, HammerAttackPayload> STREAM_CODEC = StreamCodec.of(
			(buf, value) -> buf.m_130130_(value.sequence()),
			buf -> new HammerAttackPayload(buf.m_130242_())
	);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
