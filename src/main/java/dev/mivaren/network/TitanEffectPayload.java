/*
 * Describes one effect event and carries it through STREAM_CODEC: an owner id, a kind from HIT to
 * THROWN, an action code, a point and two vectors in a dimension. Decoding checks no ranges, so
 * valid() is the separate gate. strong() picks out a subset of action and kind codes.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record TitanEffectPayload(ResourceLocation dimension, long event, int owner, byte kind, byte action,
                                 Vec3 point, Vec3 normal, Vec3 direction,
                                 int state) implements CustomPacketPayload {
    /**
     * Values for kind; TitanImpactPayload numbers its outcomes differently, with HIT as 1, so the
     * two sets of constants do not mix.
     */
    public static final byte HIT = 0;
    public static final byte BLOCKED = 1;
    public static final byte REJECTED = 2;
    public static final byte SURFACE = 3;
    public static final byte THROWN = 4;
    public static final Type<TitanEffectPayload> TYPE = new Type<>(MivaRen.id("titan_effect"));
    public static final StreamCodec<FriendlyByteBuf, TitanEffectPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.m_130085_(payload.dimension);
                buffer.writeLong(payload.event);
                buffer.m_130130_(payload.owner);
                buffer.writeByte(payload.kind);
                buffer.writeByte(payload.action);
                write(buffer, payload.point);
                write(buffer, payload.normal);
                write(buffer, payload.direction);
                buffer.m_130130_(payload.state);
            },
            buffer -> new TitanEffectPayload(buffer.m_130281_(), buffer.readLong(), buffer.m_130242_(),
                    buffer.readByte(), buffer.readByte(), read(buffer), read(buffer), read(buffer), buffer.m_130242_()));

    /**
     * Writes f_82479_, f_82480_ and f_82481_ as doubles in that order; a null vec throws while
     * encoding.
     */
    private static void write(FriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.f_82479_);
        buffer.writeDouble(vec.f_82480_);
        buffer.writeDouble(vec.f_82481_);
    }

    private static Vec3 read(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    // Rejects out-of-range ids, positions outside the world bounds and non-unit vectors.
    public boolean valid() {
        // finite() runs before each vector is dereferenced, so short-circuiting turns a null
        // vector into false instead of an exception. kind and action are signed bytes, so wire
        // values 128 to 255 read back as negative and fail the lower bound. state must not be
        // negative, and m_82556_ must fall strictly between 0.99 and 1.01.
        return this.dimension != null && this.kind >= HIT && this.kind <= THROWN
                && this.action >= 0 && this.action <= 7
                && this.state >= 0 && finite(this.point)
                && Math.abs(this.point.f_82479_) <= 30_000_000.0D && Math.abs(this.point.f_82481_) <= 30_000_000.0D
                && Math.abs(this.point.f_82480_) < 1_000_000.0D && finite(this.normal)
                && this.normal.m_82556_() > 0.99D && this.normal.m_82556_() < 1.01D && finite(this.direction)
                && this.direction.m_82556_() > 0.99D && this.direction.m_82556_() < 1.01D;
    }

    private static boolean finite(Vec3 vec) {
        return vec != null && Double.isFinite(vec.f_82479_) && Double.isFinite(vec.f_82480_)
                && Double.isFinite(vec.f_82481_);
    }

    public boolean strong() {
        // Example: kind HIT with action 5 is strong; kind BLOCKED with action 6 is not.
        return this.action == 7 || this.action == 5 || this.kind == SURFACE;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
