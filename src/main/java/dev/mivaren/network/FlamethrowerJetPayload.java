/*
 * Packet describing one flamethrower jet: the owning entity's id, a start position and a velocity.
 * The codec writes the owner, then the three origin components as doubles, then the three velocity
 * components, and reads them back in the same sequence.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

public record FlamethrowerJetPayload(int owner, Vec3 origin, Vec3 velocity) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<FlamethrowerJetPayload> TYPE = new CustomPacketPayload.Type<>(MivaRen.id("flamethrower_jet"));
	/**
	 * Velocity components are narrowed to float on write, so a decoded jet can differ from the
	 * sender's velocity in its low-order digits, while origin keeps full double precision.
	 */
	public static final StreamCodec<FriendlyByteBuf, FlamethrowerJetPayload> STREAM_CODEC = StreamCodec.of((buffer, value) -> { buffer.m_130130_(value.owner()); buffer.writeDouble(value.origin().f_82479_); buffer.writeDouble(value.origin().f_82480_); buffer.writeDouble(value.origin().f_82481_); buffer.writeFloat((float) value.velocity().f_82479_); buffer.writeFloat((float) value.velocity().f_82480_); buffer.writeFloat((float) value.velocity().f_82481_); }, buffer -> new FlamethrowerJetPayload(buffer.m_130242_(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), new Vec3(buffer.readFloat(), buffer.readFloat(), buffer.readFloat())));
	@Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
