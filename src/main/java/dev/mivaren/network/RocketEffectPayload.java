/*
 * Describes one rocket effect event: a dimension, an event id and time, an owner, a kind from the
 * six constants, a phase, three vectors and a surface value. The vectors go on the wire as three
 * doubles each through the private write and read helpers. valid() bounds every field against
 * fixed ranges.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record RocketEffectPayload(ResourceLocation dimension, long id, long time, int owner, int kind, int phase, Vec3 point, Vec3 direction, Vec3 back, int surface) implements CustomPacketPayload {
	/**
	 * Kind must be one of these six values, 0 to 5, for valid() to pass. Kind and phase are sent
	 * as single bytes, so values in these ranges round-trip.
	 */
	public static final int LAUNCH=0, BLAST=1, RELEASE=2, PICKUP=3, INSERT=4, SEAT=5;
	public static final Type<RocketEffectPayload> TYPE = new Type<>(MivaRen.id("rocket_effect"));
	public static final StreamCodec<FriendlyByteBuf, RocketEffectPayload> STREAM_CODEC = StreamCodec.of((b,p)->{b.m_130085_(p.dimension);b.writeLong(p.id);b.writeLong(p.time);b.m_130130_(p.owner);b.writeByte(p.kind);b.writeByte(p.phase);write(b,p.point);write(b,p.direction);write(b,p.back);b.m_130130_(p.surface);}, b->new RocketEffectPayload(b.m_130281_(),b.readLong(),b.readLong(),b.m_130242_(),b.readUnsignedByte(),b.readUnsignedByte(),read(b),read(b),read(b),b.m_130242_()));
	/**
	 * Writes f_82479_, f_82480_ and f_82481_ in that order, and read passes the three doubles to
	 * the Vec3 constructor in the same order.
	 */
	private static void write(FriendlyByteBuf b, Vec3 p){b.writeDouble(p.f_82479_);b.writeDouble(p.f_82480_);b.writeDouble(p.f_82481_);}
	private static Vec3 read(FriendlyByteBuf b){return new Vec3(b.readDouble(),b.readDouble(),b.readDouble());}
	/**
	 * Rejects any vector with a NaN or infinite component, or with a component whose magnitude
	 * reaches 3.1e7.
	 */
	private static boolean finite(Vec3 p){return Double.isFinite(p.f_82479_)&&Double.isFinite(p.f_82480_)&&Double.isFinite(p.f_82481_)&&Math.abs(p.f_82479_)<3.1e7&&Math.abs(p.f_82480_)<3.1e7&&Math.abs(p.f_82481_)<3.1e7;}
	/**
	 * Also requires id above 0, a non-negative owner and surface, and phase from 0 to 6.
	 * direction.m_82556_() must lie strictly between 0.9 and 1.1, and point.m_82557_(back) must be
	 * at most 16.
	 */
	public boolean valid(){return id>0&&owner>=0&&kind>=LAUNCH&&kind<=SEAT&&phase>=0&&phase<=6&&surface>=0&&finite(point)&&finite(back)&&finite(direction)&&direction.m_82556_()>.9&&direction.m_82556_()<1.1&&point.m_82557_(back)<=16;}
	@Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
