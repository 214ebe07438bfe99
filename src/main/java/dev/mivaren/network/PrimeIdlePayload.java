/*
 * Reports an entity's resting flag, a progress value, an age and a facing yaw under its entity id.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record PrimeIdlePayload(int entityId, boolean resting, int progress, int age, float facingYaw) implements CustomPacketPayload {
	public PrimeIdlePayload(int entityId, boolean resting, int progress, int age) {
		// Callers without a yaw get 0.0F, which is still written as a full float, so the decoder
		// always reads five fields.
		this(entityId, resting, progress, age, 0.0F);
	}
	public static final Type<PrimeIdlePayload> TYPE = new Type<>(MivaRen.id("prime_idle"));
	public static final StreamCodec<FriendlyByteBuf, PrimeIdlePayload> STREAM_CODEC = StreamCodec.of((b, p) -> {
		// Wire order is id, resting flag, progress, age, and the yaw float last.
		b.m_130130_(p.entityId); b.writeBoolean(p.resting); b.m_130130_(p.progress); b.m_130130_(p.age); b.writeFloat(p.facingYaw);
	}, b -> new PrimeIdlePayload(b.m_130242_(), b.readBoolean(), b.m_130242_(), b.m_130242_(), b.readFloat()));
	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
