/*
 * Carries one hit's visual data: attacker, serial and target ids, a kind code, heavy and primary
 * flags, three vectors and an int color. Each vector travels as three doubles through write and
 * read, and valid() lets a caller reject bad decoded values before using them.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/**
 * Visual data for a hit.  {@code kind} is one of {@link #ENTITY},
 * {@link #HARD} or {@link #DUST}.
 */
public record BerserkerImpactPayload(int attacker, int serial, int target, int kind, boolean heavy, boolean primary,
    Vec3 point, Vec3 direction, Vec3 normal, int color) implements CustomPacketPayload {
    /**
     * Kind is written as one byte and read unsigned, so a kind of -1 comes back as 255, which
     * valid() then rejects as above DUST.
     */
    public static final int ENTITY = 0, HARD = 1, DUST = 2;
    public static final Type<BerserkerImpactPayload> TYPE = new Type<>(MivaRen.id("berserker_impact"));
    public static final StreamCodec<FriendlyByteBuf, BerserkerImpactPayload> STREAM_CODEC = StreamCodec.of(
        (b, p) -> {
            b.m_130130_(p.attacker);
            b.m_130130_(p.serial);
            b.m_130130_(p.target);
            b.writeByte(p.kind);
            b.writeBoolean(p.heavy);
            b.writeBoolean(p.primary);
            write(b, p.point);
            write(b, p.direction);
            write(b, p.normal);
            b.writeInt(p.color);
        },
        b -> new BerserkerImpactPayload(b.m_130242_(), b.m_130242_(), b.m_130242_(),
            b.readUnsignedByte(), b.readBoolean(), b.readBoolean(), read(b), read(b), read(b), b.readInt()));

    private static void write(FriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.f_82479_);
        buffer.writeDouble(vec.f_82480_);
        buffer.writeDouble(vec.f_82481_);
    }

    private static Vec3 read(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public boolean valid() {
        // Direction's m_82556_ must lie strictly between 0.01 and 1.01, while normal only needs at
        // most 1.01, so a zero normal passes but a zero direction fails.
        return kind <= DUST && kind >= ENTITY && finite(point) && finite(direction) && finite(normal)
            && direction.m_82556_() > 0.01 && direction.m_82556_() < 1.01 && normal.m_82556_() <= 1.01;
    }

    /**
     * Only NaN and infinite components are rejected here; no magnitude limit is applied.
     */
    private static boolean finite(Vec3 vec) {
        return Double.isFinite(vec.f_82479_) && Double.isFinite(vec.f_82480_) && Double.isFinite(vec.f_82481_);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
