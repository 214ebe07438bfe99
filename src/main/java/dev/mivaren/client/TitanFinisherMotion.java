/*
 * Produces the finisher arm pose over a 23-tick action by interpolating nine keyframes with cubic
 * Hermite segments. Slopes come from neighbouring keys and are zeroed at endpoints and at turning
 * points, so a value never overshoots past its keys. sample() evaluates each channel separately,
 * including pitch, forward, both joint sets and the load, drive and recoil levels, plus a blend
 * weight. side() derives the other arm's pose by mirroring yaw and roll.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;

import java.util.function.ToDoubleFunction;

import net.minecraft.util.Mth;

final class TitanFinisherMotion {
    /**
     * weight blends the pose in and out; world and view hold separate joint angles for the two
     * view modes.
     */
    record Frame(float weight, float pitch, float forward,
                 TitanPunchMotion.Joint world, TitanPunchMotion.Joint view,
                 float load, float drive, float recoil) {}

    /**
     * tick is in action ticks, from 0 to 23.
     */
    private record Key(float tick, float pitch, float forward,
                       TitanPunchMotion.Joint world, TitanPunchMotion.Joint view,
                       float load, float drive, float recoil) {}

    private static TitanPunchMotion.Joint joint(final float pitch, final float yaw,
            final float roll, final float bend) {
        return new TitanPunchMotion.Joint(pitch, yaw, roll, bend);
    }

    /**
     * Ticks must strictly increase, or a span divides by zero; the first and last keys are
     * identical, so the pose ends where it began.
     */
    private static final Key[] KEYS = {
        new Key(0.0F, 0.0F, 0.0F, joint(-0.20F, 0.0F, -0.06F, -0.13F),
            joint(-1.16F, -0.055F, -0.115F, -0.02F), 0.0F, 0.0F, 0.0F),
        new Key(3.5F, -0.01F, -0.10F, joint(-0.35F, -0.12F, -0.11F, -0.9F),
            joint(-0.78F, -0.12F, -0.13F, -0.75F), 0.28F, 0.0F, 0.0F),
        new Key(9.3F, -0.04F, -0.42F, joint(0.18F, -0.12F, -0.18F, -1.92F),
            joint(-0.60F, -0.06F, -0.07F, -1.66F), 1.0F, 0.0F, 0.0F),
        new Key(10.2F, -0.05F, -0.50F, joint(0.20F, -0.12F, -0.18F, -1.94F),
            joint(-0.58F, -0.06F, -0.07F, -1.70F), 1.0F, 0.0F, 0.0F),
        new Key(14.0F, 0.14F, 0.65F, joint(-1.13F, 0.10F, -0.025F, -0.18F),
            joint(-1.50F, 0.29F, -0.035F, -0.16F), 0.03F, 0.72F, 0.0F),
        new Key(15.2F, 0.18F, 0.72F, joint(-1.18F, 0.12F, -0.018F, -0.14F),
            joint(-1.54F, 0.32F, -0.030F, -0.12F), 0.0F, 1.0F, 0.28F),
        new Key(17.4F, 0.11F, 0.28F, joint(-0.91F, 0.10F, -0.075F, -0.63F),
            joint(-1.13F, 0.12F, -0.090F, -0.45F), 0.0F, 0.35F, 1.0F),
        new Key(20.2F, 0.03F, 0.05F, joint(-0.55F, -0.03F, -0.12F, -0.76F),
            joint(-1.08F, -0.03F, -0.110F, -0.13F), 0.0F, 0.08F, 0.15F),
        new Key(23.0F, 0.0F, 0.0F, joint(-0.20F, 0.0F, -0.06F, -0.13F),
            joint(-1.16F, -0.055F, -0.115F, -0.02F), 0.0F, 0.0F, 0.0F)
    };

    static Frame sample(final float progress) {
        // progress is clamped, so values outside 0..1 give the rest pose at tick 0 or 23.
        final float t = Mth.m_14036_(progress, 0.0F, 1.0F) * 23.0F;
        // The weight is ramp(t, 0, 3.5) times one minus ramp(t, 18.2, 23).
        final float w = TitanGripMotion.ramp(t, 0, 3.5F)
            * (1.0F - TitanGripMotion.ramp(t, 18.2F, 23.0F));
        return new Frame(w,
            curve(t, k -> k.pitch), curve(t, k -> k.forward),
            new TitanPunchMotion.Joint(curve(t, k -> k.world.pitch()),
                curve(t, k -> k.world.yaw()), curve(t, k -> k.world.roll()),
                curve(t, k -> k.world.elbow())),
            new TitanPunchMotion.Joint(curve(t, k -> k.view.pitch()),
                curve(t, k -> k.view.yaw()), curve(t, k -> k.view.roll()),
                curve(t, k -> k.view.elbow())),
            curve(t, k -> k.load), curve(t, k -> k.drive), curve(t, k -> k.recoil));
    }

    static TitanPunchMotion.Joint side(final TitanPunchMotion.Joint j, final int i) {
        final int sign = i == 0 ? -1 : 1;
        // Arm 0 mirrors yaw and roll; pitch and elbow bend are shared.
        return new TitanPunchMotion.Joint(j.pitch(), j.yaw() * sign, j.roll() * sign, j.elbow());
    }

    private static float curve(final float t, final ToDoubleFunction<Key> value) {
        int i = 0;
        while (i < KEYS.length - 2 && t > KEYS[i + 1].tick) i++;
        final double span = KEYS[i + 1].tick - KEYS[i].tick;
        final double u = MathCompat.clamp((t - KEYS[i].tick) / span, 0.0, 1.0);
        final double a = value.applyAsDouble(KEYS[i]), b = value.applyAsDouble(KEYS[i + 1]);
        final double u2 = u * u, u3 = u2 * u;
        // Hermite basis: the end values are weighted by 2u³−3u²+1 and −2u³+3u², and the slopes,
        // scaled by span to per-segment units, by u³−2u²+u and u³−u².
        return (float)((2.0 * u3 - 3.0 * u2 + 1.0) * a + (u3 - 2.0 * u2 + u) * span * slope(i, value)
            + (-2.0 * u3 + 3.0 * u2) * b + (u3 - u2) * span * slope(i + 1, value));
    }

    private static double slope(final int i, final ToDoubleFunction<Key> value) {
        // Zero slopes at the first and last keys make motion start and stop at rest.
        if (i == 0 || i == KEYS.length - 1) return 0.0;
        final double before = KEYS[i].tick - KEYS[i - 1].tick;
        final double after = KEYS[i + 1].tick - KEYS[i].tick;
        final double a = (value.applyAsDouble(KEYS[i]) - value.applyAsDouble(KEYS[i - 1])) / before;
        final double b = (value.applyAsDouble(KEYS[i + 1]) - value.applyAsDouble(KEYS[i])) / after;
        // When the neighbouring secants differ in sign or either is flat, the slope is zero, so
        // the curve holds its extreme. For load at tick 9.3 the secant after is 0, so load stays
        // flat.
        if (a * b <= 0.0) return 0.0;
        final double wa = 2.0 * after + before, wb = after + 2.0 * before;
        // Weighted harmonic mean of the two secants. For pitch at tick 3.5, the secants are
        // −0.00286 and −0.00517, with wa = 15.1 and wb = 12.8, giving about −0.0036 per tick.
        return (wa + wb) / (wa / a + wb / b);
    }

    private TitanFinisherMotion() { }
}
