/*
 * Sends one sequence number under the rocket_fire id.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record RocketFirePayload(int sequence) implements CustomPacketPayload {
	public static final Type<RocketFirePayload> TYPE = new Type<>(MivaRen.id("rocket_fire"));
	/**
	 * The sequence is the only field, written with m_130130_ and read back with m_130242_. Any int
	 * decodes here, negative ones included.
	 */
	public static final StreamCodec<FriendlyByteBuf, RocketFirePayload> STREAM_CODEC = StreamCodec.of((b,p)->b.m_130130_(p.sequence), b->new RocketFirePayload(b.m_130242_()));
	@Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
