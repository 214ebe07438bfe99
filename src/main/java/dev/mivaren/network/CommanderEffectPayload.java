/*
 * Describes one Commander visual event scoped to a dimension, with an id, a time, a kind, a rifle
 * number, start and end points, yaw, pitch, age, a fire code, two flags, a surface int and a
 * visibility fraction. The codec writes all fifteen fields in declaration order and the decoder
 * reads them in the same order. The fourteen-argument constructor fills visibility with 1.0, and
 * valid() bounds every field so a caller can drop malformed events.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Dimension-scoped Commander presentation event.  {@code kind} is one of
 * {@link #APPEAR}, {@link #DISMISS}, {@link #SHOT} or {@link #BOLT}.
 */
public record CommanderEffectPayload(
    ResourceLocation dimension,
    long id,
    long time,
    int kind,
    int rifle,
    Vec3 start,
    Vec3 end,
    float yaw,
    float pitch,
    float age,
    int fire,
    boolean compact,
    boolean grouped,
    int surface,
    float visibility
) implements CustomPacketPayload {

    public static final int APPEAR = 0;
    public static final int DISMISS = 1;
    public static final int SHOT = 2;
    public static final int BOLT = 3;

    /** Same as the canonical constructor with full visibility. */
    public CommanderEffectPayload(ResourceLocation dimension, long id, long time, int kind, int rifle,
        Vec3 start, Vec3 end, float yaw, float pitch, float age, int fire, boolean compact,
        boolean grouped, int surface) {
        this(dimension, id, time, kind, rifle, start, end, yaw, pitch, age, fire, compact, grouped,
            surface, 1.0F);
    }

    public static final Type<CommanderEffectPayload> TYPE =
        new Type<>(MivaRen.id("commander_effect"));
    public static final StreamCodec<FriendlyByteBuf, CommanderEffectPayload> STREAM_CODEC = StreamCodec.of(
        (buffer, p) -> {
            buffer.m_130085_(p.dimension);
            buffer.writeLong(p.id);
            buffer.writeLong(p.time);
            // Kind and fire each go out as one byte and come back unsigned, so values outside
            // 0..255 do not survive; valid() then accepts kind 0..3 and fire only as 20, 22, 23 or
            // 26.
            buffer.writeByte(p.kind);
            buffer.m_130130_(p.rifle);
            write(buffer, p.start);
            write(buffer, p.end);
            buffer.writeFloat(p.yaw);
            buffer.writeFloat(p.pitch);
            buffer.writeFloat(p.age);
            buffer.writeByte(p.fire);
            buffer.writeBoolean(p.compact);
            buffer.writeBoolean(p.grouped);
            buffer.m_130130_(p.surface);
            buffer.writeFloat(p.visibility);
        },
        buffer -> new CommanderEffectPayload(buffer.m_130281_(), buffer.readLong(), buffer.readLong(),
            buffer.readUnsignedByte(), buffer.m_130242_(), read(buffer), read(buffer), buffer.readFloat(),
            buffer.readFloat(), buffer.readFloat(), buffer.readUnsignedByte(), buffer.readBoolean(),
            buffer.readBoolean(), buffer.m_130242_(), buffer.readFloat()));

    private static void write(FriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.f_82479_);
        buffer.writeDouble(vec.f_82480_);
        buffer.writeDouble(vec.f_82481_);
    }

    private static Vec3 read(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private static boolean finite(Vec3 vec) {
        // All three components share one exclusive bound of 31,000,000, so a component of exactly
        // 31,000,000.0 fails.
        return Double.isFinite(vec.f_82479_) && Double.isFinite(vec.f_82480_) && Double.isFinite(vec.f_82481_)
            && Math.abs(vec.f_82479_) < 31_000_000.0D && Math.abs(vec.f_82481_) < 31_000_000.0D
            && Math.abs(vec.f_82480_) < 31_000_000.0D;
    }

    public boolean valid() {
        // A kind of 2 with a fire of 21, for example, fails on the fire set even when both points
        // are finite; a surface of -1 passes because that bound is inclusive, and the 1.0
        // visibility from the short constructor always meets the last two bounds.
        return id > 0L && rifle >= 0 && kind >= APPEAR && kind <= BOLT && finite(start)
            && finite(end) && start.m_82557_(end) <= 1089.0D && Float.isFinite(yaw) && Float.isFinite(pitch)
            && Math.abs(pitch) <= 30.0F && Float.isFinite(age) && age >= -1.0F && age <= 48.0F
            && (fire == 20 || fire == 22 || fire == 23 || fire == 26) && surface >= -1
            && Float.isFinite(visibility) && visibility >= 0.0F && visibility <= 1.0F;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
