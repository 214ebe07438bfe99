/*
 * Single-flag packet telling the receiver whether gravity hover input is held.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.ByteBufCodecs;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record GravityHoverInputPayload(boolean held) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<GravityHoverInputPayload> TYPE = new CustomPacketPayload.Type<>(MivaRen.id("gravity_hover_input"));
	/**
	 * composite wires ByteBufCodecs.BOOL to the held accessor for writing and to the canonical
	 * constructor for reading, so adding a component means rebuilding this line.
	 */
	public static final StreamCodec<FriendlyByteBuf, GravityHoverInputPayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.BOOL, GravityHoverInputPayload::held, GravityHoverInputPayload::new);
	@Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
