/*
 * Stateless maths for the combat effects: a punch-trail strength envelope, smoothstep, a
 * perpendicular-axis helper, a seed-to-unit hash and the fan of contact streak velocities.
 */
package dev.mivaren.client;

import dev.mivaren.mechanic.TitanCombat;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class TitanEffectGeometry {
    /**
     * Measured in level ticks; it sets both how long trail samples are kept and the fade
     * denominator.
     */
    static final double TRAIL_LIFE = 1.65;

    /**
     * Example: PUNCH_RIGHT at progress 0.5 gives tick 9.5; (9.5−7.4)/0.7 clamps to 1 and
     * (9.5−12.3)/1.25 to 0, so strength is 1. In view space the punching arm's index is swapped.
     */
    static float strength(final TitanCombat.Action action, final float progress,
            final int arm, final boolean view) {
        // Fades in at the active window's start and out after its end, in action ticks.
        final float tick;
        final float activeStart;
        final float activeEnd;
        switch (action) {
            case PUNCH_LEFT -> {
                if (arm != (view ? 0 : 1)) return 0.0F;
                tick = progress * 16.0F;
                activeStart = 5.2F;
                activeEnd = 9.8F;
            }
            case PUNCH_RIGHT -> {
                if (arm != (view ? 1 : 0)) return 0.0F;
                tick = progress * 19.0F;
                activeStart = 7.4F;
                activeEnd = 12.3F;
            }
            case PUNCH_FINISHER -> {
                tick = progress * 23.0F;
                activeStart = 10.2F;
                activeEnd = 15.6F;
            }
            default -> { return 0.0F; }
        }
        return smooth((tick - activeStart) / 0.7F)
            * (1.0F - smooth((tick - activeEnd) / 1.25F));
    }

    static float smooth(final float x) {
        final float t = Mth.m_14036_(x, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    static Vec3 perpendicular(final Vec3 direction) {
        // The seed axis is switched when the direction is nearly vertical, so the cross product
        // does not approach zero.
        final Vec3 seed = Math.abs(direction.f_82480_) > 0.85
            ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        return direction.m_82537_(seed).m_82541_();
    }

    static double unit(final long seed) {
        long value = seed;
        value ^= value >>> 33; value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        // Keeps the low 16 bits of the mixed value, giving 0 to 1 inclusive in steps of 1/65535.
        return (value & 65535L) / 65535.0;
    }

    static Vec3 pressure(final Vec3 direction, final int i, final int count) {
        final Vec3 side = perpendicular(direction);
        final Vec3 up = side.m_82537_(direction).m_82541_();
        // Angles are evenly spaced around the direction; forward speed cycles 0.085, 0.11, 0.135
        // as i modulo 3 goes 0, 1, 2.
        final double a = i * Math.PI * 2.0 / count;
        return direction.m_82490_(0.085 + 0.025 * (i % 3))
            .m_82549_(side.m_82490_(Math.cos(a) * 0.028))
            .m_82549_(up.m_82490_(Math.sin(a) * 0.022));
    }

    private TitanEffectGeometry() { }
}
