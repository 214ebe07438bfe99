/*
 * Carries aim and shoulder flags, a camera blend value and a sequence number.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record RocketControlPayload(boolean aim, boolean shoulder, float cameraBlend, int sequence) implements CustomPacketPayload {
	public static final Type<RocketControlPayload> TYPE = new Type<>(MivaRen.id("rocket_control"));
	public static final StreamCodec<FriendlyByteBuf, RocketControlPayload> STREAM_CODEC = StreamCodec.of((b,p)->{b.writeBoolean(p.aim);b.writeBoolean(p.shoulder);b.writeFloat(p.cameraBlend);b.m_130130_(p.sequence);}, b->new RocketControlPayload(b.readBoolean(),b.readBoolean(),b.readFloat(),b.m_130242_()));
	/**
	 * Accepts only a non-negative sequence and a cameraBlend that is finite and within 0 to 1
	 * inclusive. For example, a blend of 1.5 or NaN makes this return false.
	 */
	public boolean valid(){return sequence>=0 && Float.isFinite(cameraBlend) && cameraBlend>=0 && cameraBlend<=1;}
	@Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
