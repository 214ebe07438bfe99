/*
 * Samples a keyframed hammer swing over ticks 0 to 36. Each WORLD and BODY channel is read at
 * TIMES through monotone cubic Hermite segments up to key 13, then through one quintic ease to the
 * last key. sample turns the two WORLD angle channels into a rotation and places the origin so the
 * 0.9-scaled grip lands on the keyed hand point. worldPoint carries a hammer-local point through
 * the crouch tilt and the BODY rotation into the world through HammerFlight.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class HammerRidgePose {
    private static final int RECOVER_KEY = 13;

    /**
     * Key times in ticks. curve indexes WORLD and BODY by the same key number, so all three arrays
     * must keep 17 entries.
     */
    private static final float[] TIMES = {
        0, 4, 8.5f, 9.5f, 10.5f, 11.5f, 12.5f, 13, 14, 15, 16.5f, 18, 19, 23, 27, 32, 36
    };
    /**
     * Rows hold hand x, y, z, then roll (Z rotation) and pitch (X rotation) in degrees. The first
     * and last rows are the carry pose, so the swing leaves it and returns to it.
     */
    private static final float[][] WORLD = {
        HammerCarryPose.key(),
        {-5.4f, 1.0f, -7.0f, -65.0f, 0},
        {-5.5f, -3.2f, -5.1f, -70.0f, -20},
        {-5.6f, -2.7f, -6.2f, -70.0f, -12},
        {-5.5f, -1.7f, -8.0f, -60.0f, 15},
        {-3.1f, -0.2f, -9.3f, -20.0f, 55},
        {-3.2f, 2.8f, -9.62f, -14.0f, 92},
        {-3.0f, 3.68f, -9.4f, -10.0f, 104},
        {-3.05f, 3.4f, -9.4f, -10.0f, 102},
        {-3.1f, 2.8f, -9.46f, -10.0f, 100},
        {-3.1f, 2.8f, -9.53f, -12.0f, 95},
        {-3.3f, 3.3f, -9.58f, 15.0f, 86},
        {-3.3f, 3.25f, -9.58f, 14.0f, 85},
        {-3.05f, 2.85f, -9.55f, -4.0f, 80},
        {-3.2f, 3.5f, -9.4f, -27.0f, 74},
        {-3.3f, 3.8f, -6.3f, -46.0f, 12.0f},
        HammerCarryPose.key(),
    };

    private static final float[][] BODY = {
        {0, 0, 0}, {-2, 4, -0.6f}, {-5, 8, -1}, {-2, 3, -0.7f},
        {4, 1, -0.3f}, {12, 0, 0.3f}, {12, -3, 0.5f}, {14.5f, -4, 0.6f},
        {17.3f, -5.2f, 0.7f}, {19.8f, -6.1f, 0.8f}, {22.3f, -8, 1},
        {25, -10, 1.2f}, {24.5f, -11, 1.1f}, {16.5f, -12, 0.6f},
        {12, -9, 0.3f}, {3, -2, 0.1f}, {0, 0, 0}
    };

    public static Vec3 body(float age) {
        return vector(BODY, age);
    }

    public static HammerFlight.Pose sample(float age) {
        float t = MathCompat.clamp(age, 0, 36);
        Vec3 hand = vector(WORLD, t);

        // Short offset of the hand between ticks 5 and 10.5.
        float rubble = pulse(t, 5, 8.5f, 10.5f);
        // pulse is 1 at its peak, so at tick 8.5 the hand sits 0.4, 0.5 and -0.6 off its keyed
        // path.
        hand = hand.m_82520_(0.4 * rubble, 0.5 * rubble, -0.6 * rubble);

        // Short offset of the hand between ticks 15 and 23.
        float settled = pulse(t, 15, 18, 23);
        hand = hand.m_82520_(0.2 * settled, 0, 0.06 * settled);

        // JOML post-multiplies each call, so q is the Z roll times the X pitch times the Y turn
        // below.
        Quaternionf q = new Quaternionf()
            .rotationZ((float) Math.toRadians(groundRoll(t)))
            .rotateX((float) Math.toRadians(curve(WORLD, 4, t)));
        // Quarter turn about Y during the windup, undone during recovery.
        float turn = phase(t, 0, 10) * (1 - phase(t, 19, 36));
        q.rotateY((float) (Math.PI / 2.0) * turn);

        // Subtracting the rotated grip makes the grip point, not the origin, follow the keyed hand
        // path.
        Vec3 grip = HammerFlight.rotate(q, HammerFlight.RIGHT_GRIP.m_82490_(0.9f));
        return new HammerFlight.Pose(hand.m_82546_(grip), q);
    }

    public static Vec3 worldPoint(Vec3 local, float age, Vec3 feet, float yaw, boolean crouching) {
        HammerFlight.Pose hammer = sample(age);
        Vec3 visible = hammer.origin().m_82549_(HammerFlight.rotate(hammer.rotation(),
            local.m_82490_(0.9f)));
        // Crouching tilts the point 0.5 radians about X and lifts it 3.2 before the body rotation.
        // world then gets feet lowered by 0.125.
        if (crouching) {
            visible = HammerFlight.rotate(new Quaternionf().rotationX(0.5f),
                visible).m_82520_(0, 3.2, 0);
        }
        Vec3 bodyRadians = body(age).m_82490_(Math.PI / 180.0);
        // The body angles are in degrees about x, y and z. Shifting down 10.5 before rotating and
        // back after pivots the body about height 10.5.
        visible = HammerFlight.rotate(new Quaternionf().rotationZYX((float) bodyRadians.f_82481_,
            (float) bodyRadians.f_82480_, (float) bodyRadians.f_82479_),
            visible.m_82520_(0, -10.5, 0)).m_82520_(0, 10.5, 0);
        return HammerFlight.world(visible, crouching ? feet.m_82520_(0, -0.125, 0) :
            feet, yaw);
    }

    /**
     * Smootherstep 6p^5 - 15p^4 + 10p^3 of the clamped fraction, level at both ends. For example,
     * the midpoint gives 0.5.
     */
    private static float phase(float t, float start, float end) {
        double p = MathCompat.clamp((t - start) / (end - start), 0, 1);
        return (float) MathCompat.clamp(p * p * p * (p * (p * 6 - 15) + 10), 0, 1);
    }

    private static float pulse(float t, float out, float peak, float home) {
        return phase(t, out, peak) * (1 - phase(t, peak, home));
    }

    private static float hermite(float a, float b, float ma, float mb, float width, float t) {
        float p = MathCompat.clamp(t / width, 0, 1), p2 = p * p, p3 = p2 * p;
        return (2 * p3 - 3 * p2 + 1) * a + (p3 - 2 * p2 + p) * width * ma
            + (-2 * p3 + 3 * p2) * b + (p3 - p2) * width * mb;
    }

    private static Vec3 vector(float[][] p, float t) {
        return new Vec3(curve(p, 0, t), curve(p, 1, t), curve(p, 2, t));
    }

    /**
     * Between ticks 15 and 23 the roll never passes through keys 10 to 12. Key 9 gives -10 with
     * zero slope at tick 15, so the first join starts level and hands over at tick 19 at 2 degrees
     * per tick.
     */
    private static float groundRoll(float t) {
        if (t <= 15 || t >= 23) return curve(WORLD, 3, t);
        if (t < 19) {
            // Quintic blend from -10 to -7 degrees.
            return (float) join(-10, -7, 0, 2, 0, 0, 4, (t - 15) / 4);
        }
        // Blend into the recovery curve, matching its value, slope and
        // acceleration at key 13.
        int key = 13;
        double width = TIMES[key] - TIMES[key - 1];
        double enter = tangent(WORLD, 3, key);
        // This is the second derivative 6(a0 - a1)/w² + (2m0 + 4m1)/w of the cubic segment from
        // key 12 to 13 at its end, with width 4 from tick 19 to 23.
        double recover = 6 * (WORLD[key - 1][3] - WORLD[key][3]) / (width * width)
            + (2 * tangent(WORLD, 3, key - 1) + 4 * enter) / width;
        return (float) join(-7, WORLD[key][3], 2, enter, 0, recover, 4, (t - 19) / 4);
    }

    /**
     * Quintic with a, ma, ra fixed at p = 0 and b, mb, rb at p = 1. Slopes and accelerations are
     * per tick, so width scales them.
     */
    private static double join(double a, double b, double ma, double mb,
                               double ra, double rb, double width, double p) {
        double d1 = ma * width, d2 = 0.5 * ra * width * width;
        double c0 = b - a - d1 - d2;
        double c1 = mb * width - d1 - 2 * d2;
        double c2 = rb * width * width - 2 * d2;
        double c3 = 10 * c0 - 4 * c1 + 0.5 * c2;
        double c4 = -15 * c0 + 7 * c1 - c2;
        double c5 = 6 * c0 - 3 * c1 + 0.5 * c2;
        return a + p * (d1 + p * (d2 + p * (c3 + p * (c4 + p * c5))));
    }

    /**
     * Weighted harmonic mean of the neighbouring segment slopes, as in monotone cubic Hermite
     * interpolation, so no segment overshoots its keys. The end keys get slope 0, and so does a
     * key where the slopes change sign or one is zero.
     */
    private static float tangent(float[][] p, int axis, int i) {
        if (i == 0 || i == TIMES.length - 1) return 0;
        float l0 = TIMES[i] - TIMES[i - 1], l1 = TIMES[i + 1] - TIMES[i];
        float s0 = (p[i][axis] - p[i - 1][axis]) / l0;
        float s1 = (p[i + 1][axis] - p[i][axis]) / l1;
        if (s0 * s1 <= 0) return 0;
        float w0 = 2 * l1 + l0, w1 = l1 + 2 * l0;
        return (w0 + w1) / (w0 / s0 + w1 / s1);
    }

    private static float curve(float[][] p, int axis, float age) {
        float t = MathCompat.clamp(age, 0, 36);
        if (t > TIMES[RECOVER_KEY]) return recover(p, axis, t);
        // A linear scan finds the segment with TIMES[i] < t <= TIMES[i + 1]. For example, t = 9
        // stops at i = 2, the 8.5 to 9.5 segment, 0.5 ticks in.
        int i = 0;
        // Find the key segment containing t.
        while (i < TIMES.length - 2 && t > TIMES[i + 1]) i++;
        return hermite(p[i][axis], p[i + 1][axis], tangent(p, axis, i),
            tangent(p, axis, i + 1), TIMES[i + 1] - TIMES[i], t - TIMES[i]);
    }

    /**
     * From tick 23 one quintic runs 13 ticks from key 13 to the last key. It starts with key 13's
     * slope and the incoming segment's acceleration, and it ends with zero slope and zero
     * acceleration.
     */
    private static float recover(float[][] p, int axis, float t) {
        int key = RECOVER_KEY;
        double width = TIMES[key] - TIMES[key - 1];
        double duration = 36 - TIMES[key];
        double a = p[key][axis], b = p[p.length - 1][axis];
        double ma = tangent(p, axis, key), ra = tangent(p, axis, key - 1);
        double rb = 6 * (p[key - 1][axis] - a) / (width * width) + (2 * ra + 4 * ma) / width;
        return (float) quintic(a, b, ma, rb, duration, (t - TIMES[key]) / duration);
    }

    private static double quintic(double a, double b, double ma, double ra,
                                  double width, double p) {
        double d1 = ma * width, d2 = 0.5 * ra * width * width;
        double d = b - a, c3 = 10 * d - 6 * d1 - 3 * d2;
        double c4 = -15 * d + 8 * d1 + 3 * d2, c5 = 6 * d - 3 * d1 - d2;
        return a + p * (d1 + p * (d2 + p * (c3 + p * (c4 + p * c5))));
    }

    private HammerRidgePose() {}
}
