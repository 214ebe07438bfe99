/*
 * Input packet holding whether the flamethrower trigger is held, plus a sequence number; the codec
 * writes the flag first and then the number, and reads them back in that order.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record FlamethrowerInputPayload(boolean held, int sequence) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<FlamethrowerInputPayload> TYPE = new CustomPacketPayload.Type<>(MivaRen.id("flamethrower_input"));
	/**
	 * sequence uses writeInt/readInt, a fixed four bytes, whereas the other payloads here send
	 * their ints through m_130130_.
	 */
	public static final StreamCodec<FriendlyByteBuf, FlamethrowerInputPayload> STREAM_CODEC = StreamCodec.of((buffer, value) -> { buffer.writeBoolean(value.held()); buffer.writeInt(value.sequence()); }, buffer -> new FlamethrowerInputPayload(buffer.readBoolean(), buffer.readInt()));
	@Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
