/*
 * Computes a two-handed hammer strike as a function of age in ticks: one of two keyframed cycles,
 * forward or reverse, is sampled with monotone Hermite splines for the right grip, the hammer
 * rotation and the body lean. Each sample is eased in from the pose the previous strike left, or
 * from the carry pose, by a smootherstep weight, then pulled back within reach of the shoulders.
 * The reverse tables begin at the last forward row and end at the first forward row, so
 * alternating the variants chains strikes without a jump. World-space points combine the hammer
 * pose, the body lean and the sneaking offset.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Authored hammer pose phases joined by Hermite splines on the C2 blend. */
public final class HammerStrikePose {
    public static final int SETTLE_TICKS = 8;
    public static final int FORWARD = 1;
    public static final int REVERSE = 2;

    /**
     * Shared key times for every table below; each table needs one row per entry, and curve clamps
     * age to the last entry, 24.
     */
    private static final float[] TIMES = {0, 3, 6, 8, 9.5f, 11, 13, 16, 20, 24};
    // Right grip x, y, z, then roll, yaw and shaft angles in degrees, one row per entry in TIMES.
    private static final float[][] FORWARD_KEYS = {
        {0.3f, 1.0f, -7.4f, -50f, -132f, -90f},
        {0.3f, 2.3f, -7.8f, -54f, -133f, -90f},
        {0.3f, 1.0f, -7.4f, -50f, -132f, -98f},
        {0.3f, 1.0f, -7.4f, -68f, -130f, -90f},
        {-1.2f, 1.6f, -8.2f, -82f, -117f, -90f},
        {-3.0f, 4.0f, -9.1f, -98f, -84f, -90f},
        {-4.8f, 6.5f, -8.0f, -108f, -35f, -90f},
        {-5.0f, 6.0f, -7.6f, -100f, -27f, -90f},
        {-4.7f, 3.8f, -7.5f, -66f, -31f, -90f},
        {-4.4f, 3.4f, -7.4f, -58f, -35f, -90f}
    };
    private static final float[][] REVERSE_KEYS = {
        FORWARD_KEYS[9],
        {-5.2f, 3.1f, -7.4f, -60f, -30f, -90f},
        {-5.2f, 2.4f, -8.0f, -65f, -29f, -90f},
        {-5.2f, 2.4f, -8.0f, -70f, -30f, -90f},
        {-4.6f, 2.7f, -8.6f, -83f, -44f, -90f},
        {-3.2f, 3.2f, -9.1f, -94f, -90f, -90f},
        {0.2f, 4.6f, -7.6f, -95f, -132f, -90f},
        {0.2f, 4.0f, -7.3f, -78f, -137f, -90f},
        {0.3f, 1.1f, -7.4f, -54f, -134f, -90f},
        {0.3f, 1.0f, -7.4f, -50f, -132f, -90f}
    };
    /**
     * Lean angles per key time, in degrees, later converted to radians by bodyRotation.
     */
    private static final float[][] FORWARD_BODY = {
        {0f, -18f, 0f}, {-1f, -20f, -1f}, {-2f, -18f, -1.5f}, {-2f, -20f, -1.5f},
        {0f, -12f, -.5f}, {4f, 2f, .5f}, {6f, 20f, 1.5f}, {4f, 24f, 1.5f}, {1f, 19f, .7f}, {0f, 16f, 0f}
    };
    private static final float[][] REVERSE_BODY = {
        FORWARD_BODY[9], {-1f, 20f, 1f}, {-2f, 23f, 1.5f}, {-2f, 24f, 1.5f},
        {0f, 14f, .6f}, {3f, -2f, -.5f}, {5f, -20f, -1.5f}, {3f, -23f, -1f},
        {0f, -19f, -.4f}, {0f, -18f, 0f}
    };

    private HammerStrikePose() {}

    /** Clamps any stored value to a known authored curve. */
    public static int variant(int requested) {
        // Any value other than REVERSE, including 0 and unknown stored values, maps to FORWARD.
        return requested == REVERSE ? REVERSE : FORWARD;
    }

    public static Vec3 body(float age) { return body(age, FORWARD, 0, SETTLE_TICKS); }

    /** Body angles share the pose entry curve, so the lean cannot jump. */
    public static Vec3 body(float age, int variant, int fromVariant, int fromAge) {
        float[][] keys = variant == REVERSE ? REVERSE_BODY : FORWARD_BODY;
        Vec3 current = new Vec3(curve(keys, 0, age), curve(keys, 1, age), curve(keys, 2, age));
        // phase(age, 0, 6) is 0 at age 0 and 1 from age 6 on, so the lean starts at the previous
        // hold lean and reaches the authored curve after six ticks.
        return holdBody(fromAge + age, fromVariant).m_165921_(current, phase(age, 0, 6));
    }

    public static Vec3 holdBody(float age, int variant) {
        // Variant 0 means no earlier strike, so there is no leftover lean to settle.
        if (variant == 0) return Vec3.f_82478_;
        float[] last = (variant == REVERSE ? REVERSE_BODY : FORWARD_BODY)[9];
        // The final lean of the previous variant is multiplied by 1 − phase(age, 0, 8), so it
        // settles to nothing over SETTLE_TICKS.
        return new Vec3(last[0], last[1], last[2]).m_82490_(1f - phase(age, 0, SETTLE_TICKS));
    }

    public static Quaternionf bodyRotation(float age) { return bodyRotation(age, FORWARD); }

    public static Quaternionf bodyRotation(float age, int variant) {
        // Body angles are in degrees; convert to radians.
        Vec3 angles = body(age, variant, 0, SETTLE_TICKS).m_82490_(0.017453292519943295);
        return new Quaternionf().rotationZYX((float) angles.f_82481_, (float) angles.f_82480_, (float) angles.f_82479_);
    }

    public static Vec3 bodyPoint(Vec3 point, float age) { return bodyPoint(point, age, FORWARD); }

    public static Vec3 bodyPoint(Vec3 point, float age, int variant) {
        // Rotates about a pivot 10.5 units up rather than about the origin.
        return HammerFlight.rotate(bodyRotation(age, variant), point.m_82520_(0, -10.5, 0)).m_82520_(0, 10.5, 0);
    }

    public static Vec3 worldPoint(Vec3 local, float age, Vec3 feet, float bodyYaw) {
        return worldPoint(local, age, feet, bodyYaw, false);
    }

    public static Vec3 worldPoint(Vec3 local, float age, Vec3 feet, float bodyYaw, boolean sneaking) {
        return worldPoint(local, age, feet, bodyYaw, sneaking, FORWARD);
    }

    public static Vec3 worldPoint(Vec3 local, float age, Vec3 feet, float bodyYaw,
            boolean sneaking, int variant) {
        HammerFlight.Pose pose = sample(age, variant, 0, SETTLE_TICKS);
        Vec3 p = pose.origin().m_82549_(HammerFlight.rotate(pose.rotation(), local.m_82490_(0.9f)));
        // Sneaking tilts the point 0.5 radians about X, raises it 3.2, and lowers the feet by
        // 0.125.
        if (sneaking) p = HammerFlight.rotate(new Quaternionf().rotationX(0.5f), p).m_82520_(0, 3.2, 0);
        return HammerFlight.world(bodyPoint(p, age, variant),
                sneaking ? feet.m_82520_(0, -0.125, 0) : feet, bodyYaw);
    }

    /**
     * Smootherstep on the clamped fraction t, with zero first and second derivatives at both ends.
     * Example: age 3, from 0, to 6 gives t 0.5 and 0.125 × (0.5 × (3 − 15) + 10) = 0.5.
     */
    public static float phase(float age, float from, float to) {
        double t = MathCompat.clamp((age - from) / (to - from), 0.0F, 1.0F);
        return (float) (t * t * t * (t * (t * 6 - 15) + 10));
    }

    /**
     * End keys get a flat tangent. Inner keys use a weighted harmonic mean of the two neighbouring
     * slopes, which keeps the spline from overshooting between keys.
     */
    private static float tangent(float[][] keys, int axis, int index) {
        if (index == 0 || index == TIMES.length - 1) return 0;
        float h0 = TIMES[index] - TIMES[index - 1], h1 = TIMES[index + 1] - TIMES[index];
        float s0 = (keys[index][axis] - keys[index - 1][axis]) / h0;
        float s1 = (keys[index + 1][axis] - keys[index][axis]) / h1;
        // A key that is a peak or a valley gets a zero tangent. Example: FORWARD_KEYS grip y at
        // index 1 rises 1.3 over 3 ticks and then falls 1.3, so s0 × s1 is negative and the peak
        // stays at 2.3.
        if (s0 * s1 <= 0) return 0;
        // With equal spacing, w0 equals w1 and the result is 2 / (1/s0 + 1/s1).
        float w0 = 2 * h1 + h0, w1 = h1 + 2 * h0;
        return (w0 + w1) / (w0 / s0 + w1 / s1);
    }

    private static float curve(float[][] keys, int axis, float age) {
        age = MathCompat.clamp(age, 0.0F, 24.0F);
        int i = 0;
        while (i < TIMES.length - 2 && age > TIMES[i + 1]) i++;
        float h = TIMES[i + 1] - TIMES[i], u = (age - TIMES[i]) / h, u2 = u * u, u3 = u2 * u;
        return (2*u3 - 3*u2 + 1) * keys[i][axis] + (u3 - 2*u2 + u) * h * tangent(keys, axis, i)
                + (-2*u3 + 3*u2) * keys[i + 1][axis] + (u3 - u2) * h * tangent(keys, axis, i + 1);
    }

    public static HammerFlight.Pose hold(float age, int variant) {
        return reachable(holdRaw(age, variant), new Vec3(-6.0, 1.75, 0.0), new Vec3(6.0, 1.75, 0.0));
    }

    private static HammerFlight.Pose holdRaw(float age, int variant) {
        if (variant == 0) return HammerCarryPose.pose();
        // Blends from the final authored pose at age 24 to the carry pose over SETTLE_TICKS.
        return blend(authored(24f, variant), HammerCarryPose.pose(), phase(age, 0, SETTLE_TICKS));
    }

    public static HammerFlight.Pose sample(float age) {
        return sample(age, FORWARD, 0, SETTLE_TICKS);
    }

    /**
     * Enters the authored pose from the previous hold pose, then keeps the
     * grips within reach of the shoulders.
     */
    public static HammerFlight.Pose sample(
            float age, int variant, int fromVariant, int fromAge) {
        // holdRaw gets fromAge + age so the previous strike keeps settling while this one enters.
        HammerFlight.Pose raw = enter(authored(age, variant), authored(0, variant),
                holdRaw(fromAge + age, fromVariant), phase(age, 0, 6));
        HammerFlight.Pose limited = reachable(raw, new Vec3(-6.0, 1.75, 0.0), new Vec3(6.0, 1.75, 0.0));
        // With no earlier strike, the reach limit is faded in over two ticks instead of applying
        // it at full strength at once.
        return fromVariant == 0 ? blend(raw, limited, phase(age, 0, 2)) : limited;
    }

    public static HammerFlight.Pose authored(float age, int variant) {
        float[][] keys = variant == REVERSE ? REVERSE_KEYS : FORWARD_KEYS;
        Vec3 right = new Vec3(curve(keys, 0, age), curve(keys, 1, age), curve(keys, 2, age));
        Quaternionf q = rotation(curve(keys, 3, age), curve(keys, 4, age), curve(keys, 5, age));
        return atRight(right, q);
    }

    // Applies the offset between the incoming pose and the authored start,
    // both in rotation and right grip position, and fades it out as t reaches 1.
    public static HammerFlight.Pose enter(
            HammerFlight.Pose current, HammerFlight.Pose start,
            HammerFlight.Pose from, float t) {
        // correction is from × start⁻¹. At t 0 and age 0, current equals start, so q becomes
        // from's rotation. Slerping the correction toward the identity removes it by t = 1.
        Quaternionf correction = new Quaternionf(from.rotation()).mul(
                new Quaternionf(start.rotation()).conjugate());
        Quaternionf q = correction.slerp(new Quaternionf(), t)
                .mul(current.rotation()).normalize();
        Vec3 right = current.origin().m_82549_(HammerFlight.rotate(current.rotation(),
                HammerFlight.RIGHT_GRIP.m_82490_(0.9f)));
        Vec3 initialRight = start.origin().m_82549_(HammerFlight.rotate(start.rotation(),
                HammerFlight.RIGHT_GRIP.m_82490_(0.9f)));
        Vec3 incomingRight = from.origin().m_82549_(HammerFlight.rotate(from.rotation(),
                HammerFlight.RIGHT_GRIP.m_82490_(0.9f)));
        // The gap between the incoming and authored start grips shrinks with 1 − t, so the right
        // grip begins at the incoming grip.
        return atRight(right.m_82549_(incomingRight.m_82546_(initialRight).m_82490_(1f - t)), q);
    }

    private static HammerFlight.Pose atRight(Vec3 right, Quaternionf q) {
        // Places the origin so the scaled right grip, rotated by q, lands on right; the callers
        // work with grip points and convert back here.
        return new HammerFlight.Pose(
                right.m_82546_(HammerFlight.rotate(q, HammerFlight.RIGHT_GRIP.m_82490_(0.9f))), q);
    }

    public static HammerFlight.Pose blend(HammerFlight.Pose a, HammerFlight.Pose b, float t) {
        // Rotation and right grip are blended separately, so the grip follows a straight path
        // while the hammer turns.
        Quaternionf q = new Quaternionf(a.rotation()).slerp(b.rotation(), t);
        Vec3 right = a.origin().m_82549_(HammerFlight.rotate(a.rotation(),
                HammerFlight.RIGHT_GRIP.m_82490_(0.9f)))
                .m_165921_(b.origin().m_82549_(HammerFlight.rotate(b.rotation(),
                        HammerFlight.RIGHT_GRIP.m_82490_(0.9f))), t);
        return atRight(right, q);
    }

    public static HammerFlight.Pose reachable(
            HammerFlight.Pose pose, Vec3 rightShoulder, Vec3 leftShoulder) {
        return reachable(pose, rightShoulder, leftShoulder, 12);
    }

    // Pulls the right grip back within reach of both shoulders; the left hand
    // sits a fixed offset along the haft from the right grip.
    public static HammerFlight.Pose reachable(
            HammerFlight.Pose pose, Vec3 rightShoulder, Vec3 leftShoulder, int iterations) {
        Quaternionf q = pose.rotation();
        Vec3 right = pose.origin().m_82549_(HammerFlight.rotate(q, HammerFlight.RIGHT_GRIP.m_82490_(0.9f)));
        Vec3 lenientHandClearance = HammerFlight.rotate(q,
                new Vec3(0, 6.6, 0).m_82490_(0.9f));
        // Alternates the two limits because pulling toward one shoulder can push the grip out of
        // the other's reach; the rotation is left unchanged.
        for (int index = 0; index < iterations; index++) {
            right = softLimit(right, rightShoulder);
            right = softLimit(right, leftShoulder.m_82546_(lenientHandClearance));
        }
        return atRight(right, q);
    }

    // Compresses only the distance beyond reach, so the limit has no hard seam.
    private static Vec3 softLimit(Vec3 point, Vec3 center) {
        Vec3 delta = point.m_82546_(center);
        double distance = delta.m_82553_();
        // The point is moved toward center by softenedDistance, leaving a distance of radius +
        // 0.35 × excess / (excess + 0.35). That result stays continuous at the radius and never
        // exceeds radius + 0.35. Example: excess 1 ends 0.259 beyond the radius.
        double radius = 9.610000000000001;
        double excess = distance - radius;
        if (excess <= 0) return point;
        double softenedDistance = excess * excess / (excess + 0.35);
        return point.m_82546_(delta.m_82490_(softenedDistance / distance));
    }

    public static Quaternionf rotation(
            float twistDegrees, float yawDegrees, float shaftYawDegrees) {
        // The yaw about Y is applied first, then the twist about Z, then the shaft yaw about Y,
        // matching the three angle columns in the key tables.
        return new Quaternionf()
                .rotationY((float) Math.toRadians(yawDegrees))
                .rotateZ((float) Math.toRadians(twistDegrees))
                .rotateY((float) Math.toRadians(shaftYawDegrees));
    }
}
