/*
 * Describes an entity's resting state: a progress value, a yaw, and a fire position given as three
 * doubles.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record RoadwardenRestPayload(int entityId, boolean resting, int progress, float yaw, double fireX, double fireY, double fireZ) implements CustomPacketPayload {
	public static final Type<RoadwardenRestPayload> TYPE = new Type<>(MivaRen.id("roadwarden_rest"));
	public static final StreamCodec<FriendlyByteBuf, RoadwardenRestPayload> STREAM_CODEC = StreamCodec.of((b, p) -> {
		// Layout is id, flag, progress, the yaw float, then fireX, fireY and fireZ. The decoder
		// must read the float before the doubles, just as the encoder writes it.
		b.m_130130_(p.entityId); b.writeBoolean(p.resting); b.m_130130_(p.progress); b.writeFloat(p.yaw);
		b.writeDouble(p.fireX); b.writeDouble(p.fireY); b.writeDouble(p.fireZ);
	}, b -> new RoadwardenRestPayload(b.m_130242_(), b.readBoolean(), b.m_130242_(), b.readFloat(), b.readDouble(), b.readDouble(), b.readDouble()));
	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
