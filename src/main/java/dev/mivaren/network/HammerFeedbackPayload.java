/*
 * Packet describing one hammer feedback event: dimension, attacker entity, serial, an action
 * value, a slot index, an event kind, two flags, a world point and a time. Encoding writes the
 * components in declaration order and decoding rebuilds them in that order. valid() is left to the
 * receiver, since the codec accepts any values.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record HammerFeedbackPayload(
		ResourceLocation dimension,
		int attacker,
		int serial,
		long action,
		int index,
		int kind,
		boolean ridge,
		boolean recoil,
		Vec3 point,
		long time
) implements CustomPacketPayload {
	/**
	 * SWING through RUMBLE are the legal values of kind, a contiguous range from 0 to 4 that
	 * valid() checks as a range.
	 */
	public static final int SWING = 0;
	public static final int ENTITY = 1;
	public static final int HARD = 2;
	public static final int SOFT = 3;
	public static final int RUMBLE = 4;

	/**
	 * index must fall in 0..7 and kind in SWING..RUMBLE. recoil is only allowed with ENTITY, HARD
	 * or SOFT, so kind SWING with recoil true fails while kind HARD with recoil true passes. The
	 * point's three components must be finite.
	 */
	public boolean valid() {
		return attacker >= 0 && serial >= 0 && index >= 0 && index < 8
				&& kind >= SWING && kind <= RUMBLE
				&& (!recoil || kind == ENTITY || kind == HARD || kind == SOFT)
				&& Double.isFinite(point.f_82479_) && Double.isFinite(point.f_82480_) && Double.isFinite(point.f_82481_);
	}

	public static final CustomPacketPayload.Type<HammerFeedbackPayload> TYPE =
			new CustomPacketPayload.Type<>(MivaRen.id("hammer_feedback"));

	public static final StreamCodec<FriendlyByteBuf, HammerFeedbackPayload> STREAM_CODEC = StreamCodec.of((buffer, value) -> {
		buffer.m_130085_(value.dimension());
		buffer.m_130130_(value.attacker());
		buffer.m_130130_(value.serial());
		buffer.writeLong(value.action());
		// index and kind each go out as a single byte and are read as unsigned, so values above
		// 255 would not round-trip; valid() keeps both far below that anyway.
		buffer.writeByte(value.index());
		buffer.writeByte(value.kind());
		buffer.writeBoolean(value.ridge());
		buffer.writeBoolean(value.recoil());
		buffer.writeDouble(value.point().f_82479_);
		buffer.writeDouble(value.point().f_82480_);
		buffer.writeDouble(value.point().f_82481_);
		buffer.writeLong(value.time());
	}, buffer -> new HammerFeedbackPayload(
			buffer.m_130281_(),
			buffer.m_130242_(),
			buffer.m_130242_(),
			buffer.readLong(),
			buffer.readUnsignedByte(),
			buffer.readUnsignedByte(),
			buffer.readBoolean(),
			buffer.readBoolean(),
			new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
			buffer.readLong()
	));

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
