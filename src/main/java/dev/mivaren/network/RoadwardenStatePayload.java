/*
 * Packs the full roadwarden state of one entity into fourteen fields. These are ints for timers
 * and counters, a boolean active flag, and two floats, resolve and impactSide.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record RoadwardenStatePayload(int entityId, int draw, boolean active, int remaining, int cooldown, float resolve, int parry, int counter, int action, int actionTicks, int exposed, int impactTicks, float impactSide, int impactKind) implements CustomPacketPayload {
	public static final Type<RoadwardenStatePayload> TYPE = new Type<>(MivaRen.id("roadwarden_state"));
	public static final StreamCodec<FriendlyByteBuf, RoadwardenStatePayload> STREAM_CODEC = StreamCodec.of((b, p) -> {
		// The encoder spans two lines but forms one sequence. The floats sit at positions six and
		// thirteen, and the decoder's readFloat calls must fall on exactly those positions.
		b.m_130130_(p.entityId); b.m_130130_(p.draw); b.writeBoolean(p.active); b.m_130130_(p.remaining); b.m_130130_(p.cooldown); b.writeFloat(p.resolve);
		b.m_130130_(p.parry); b.m_130130_(p.counter); b.m_130130_(p.action); b.m_130130_(p.actionTicks); b.m_130130_(p.exposed); b.m_130130_(p.impactTicks); b.writeFloat(p.impactSide); b.m_130130_(p.impactKind);
	}, b -> new RoadwardenStatePayload(b.m_130242_(), b.m_130242_(), b.readBoolean(), b.m_130242_(), b.m_130242_(), b.readFloat(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.readFloat(), b.m_130242_()));
	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
