/*
 * Builds a procedural walk-to-run leg cycle in body-local model units. A pace value selects a gait
 * Profile, and sample() turns a phase, measured in cycles, into a root bob and sway, three body
 * angles and two legs. Each foot target follows a stance slide and a swing arc, with the left leg
 * half a cycle behind the right, while the boot pitch rolls from heel to toe. ankleAnchorOffset
 * keeps the ankle placed over whichever sole edge is touching, and solve() fits hip, knee and
 * ankle with two-bone IK. advance() converts distance travelled into phase, and blend() eases a
 * solved leg in from an ordinary limb rotation.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.mechanic.BerserkerMotion;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class BerserkerGait {
    public static final double THIGH = 6.2;
    public static final double SHIN = 6.4;
    public static final double ANKLE = THIGH + SHIN;
    /**
     * SOLE is measured from the hip like ANKLE, so SOLE - ANKLE = 1.8 is the ankle-to-sole depth
     * used by soleDepth and rollOffset.
     */
    public static final double SOLE = 14.4;
    public static final float CYCLE_DISTANCE = 34;
    /**
     * DUTY is the fraction of a cycle each foot spends in stance at the lowest pace; profile()
     * lowers it as the pace rises.
     */
    public static final float DUTY = 0.52f;
    private static final float TAU = (float) Math.PI * 2f;
    private static final float DEG = (float) Math.PI / 180f;
    /**
     * Positions are body-local model units in which y grows toward the feet (hip at 12, foot
     * target near 26.4); thigh and shin rotate +Y onto their bone, as blend's forward kinematics
     * shows.
     */
    public record Leg(Vec3 hip, Vec3 knee, Vec3 ankle, Quaternionf thigh, Quaternionf shin, Quaternionf boot) { }

    public record Frame(Vec3 root, Leg right, Leg left, float weight,
            float yaw, float roll, float pitch) { }

    public record Profile(float distance, float duty, float brisk, float run) { }

    public static float paceForSpeed(float blocksPerTick) {
        // Adds two smoothed ramps, one measured from 0.220 and one from 0.255 blocks per tick;
        // profile() reads the first pace unit as brisk and the next as run.
        return BerserkerMotion.smooth((blocksPerTick - 0.220f) / 0.035f)
         + BerserkerMotion.smooth((blocksPerTick - 0.255f) / 0.045f);
    }

    public static float paceForMovement(float speed, boolean sprint, float forward) {
        float pace = paceForSpeed(speed);
        // Sprinting sets a floor of up to 2, reaching into the run range at lower speeds than the
        // plain curve.
        if (sprint) pace = Math.max(pace, 2f * BerserkerMotion.smooth((speed - 0.160f) / 0.095f));
        // Forward input caps the pace.
        return Math.min(pace, 1f + BerserkerMotion.smooth((forward - 0.200f) / 0.600f));
    }

    /**
     * Example with brisk = run = 1: distance 34 + 5 + 7 = 46 and duty 0.52 - 0.06 - 0.12 = 0.34,
     * giving longer strides with less time on the ground.
     */
    public static Profile profile(float pace) {
        float brisk = BerserkerMotion.smooth(pace);
        float run = BerserkerMotion.smooth(pace - 1f);
        return new Profile(CYCLE_DISTANCE + 5f * brisk + 7f * run,
                DUTY - 0.06f * brisk - 0.12f * run, brisk, run);
    }

    // Phase advance, in gait cycles, for the distance travelled at the given pace.
    public static float advance(float distanceBlocks, float pace) {
        // The factor 16 matches the division by 16 when vertices are emitted, so blocks become
        // model units. Example: one block at brisk = run = 1 gives 16 / 1.0611303 / 46 ≈ 0.328
        // cycles.
        return distanceBlocks * 16f / 1.0611303f / profile(pace).distance;
    }

    private BerserkerGait() { }
    public static Frame sample(float phase, float move, float forward, float side, float sprint) {
        // Pace 0 selects the walking profile.
        return sample(phase, move, forward, side, sprint, 0f);
    }
    public static Frame sample(float phase, float move, float forward, float side, float sprint,
            float pace) {
        // p keeps only the fraction of the phase, so negative or multi-cycle values work; -0.25
        // becomes 0.75.
        float p = phase - (float) Math.floor(phase), m = BerserkerMotion.clamp(move);
        Profile gait = profile(pace);
        // Backward input counts at 72% of forward input.
        float reach = Math.abs(forward) * (forward < 0 ? 0.72f : 1f);
        // Body-local root, scaled by the movement weight so it returns to rest when motion stops.
        double slow = 0.9 + 0.55 * Math.cos(2 * TAU * p), fast = 1 + 0.55 * Math.cos(2 * TAU * p);
        // Bobs twice per cycle, once per footfall; the jog curve peaks a tenth of a cycle later
        // than the walk curves.
        double jog = 0.68 + 0.55 * Math.cos(2 * TAU * (p - 0.1));
        double compression = slow + (fast - slow) * gait.brisk;
        compression += (jog - compression) * gait.run;
        compression *= 0.35 + 0.65 * reach;
        float steady = 1f - 0.35f * gait.brisk - 0.20f * gait.run;
        // The sideways sway runs once per cycle, so it swings toward each stance leg in turn.
        Vec3 root = new Vec3(-0.28 * steady * Math.sin(TAU * p), compression, 0).m_82490_(m);
        Leg right = leg(false, p, m, forward, side, sprint, root, gait);
        // The left leg runs half a cycle behind the right, wrapped back into [0, 1).
        Leg left = leg(true, (p + 0.5f) % 1f, m, forward, side, sprint, root, gait);
        // The last argument is forward lean, which grows with brisk, run, forward input and
        // sprint.
        return new Frame(root, right, left, m,
                -0.035f * steady * (float) Math.sin(TAU * p) * m,
                 0.014f * steady * (float) Math.sin(TAU * p) * m,
                 (0.028f + 0.025f * gait.brisk + 0.055f * gait.run) * m * forward + 0.035f * sprint * m);
    }

    private static Leg leg(boolean left, float p, float move, float forward, float side,
            float sprint, Vec3 root, Profile gait) {
        // Half of the ground covered during stance; the stance slide runs from -half to +half.
        double half = gait.distance * gait.duty * 0.5;
        float heel = -34f + 10f * gait.run, toe = 28f + 8f * gait.brisk + 6f * gait.run, pitch;
        double path, lift;
        if (p < gait.duty) {
            // With half = distance * duty / 2, path reaches exactly +half at p = duty, which is
            // where the swing curve starts.
            path = -half + gait.distance * p; lift = 0;
            float stance = p / gait.duty, pushStart = pushStart(gait);
            float push = BerserkerMotion.clamp((stance - pushStart) / (1 - pushStart));
            float slope = toeSlope(gait);
            // Cubic with value 0 and slope 0 at push 0 and value 1 at push 1, ending with slope
            // toeSlope; for example 1.3 while walking.
            float roll = (3 - slope) * push * push + (slope - 2) * push * push * push;
            float heelEnd = 0.36f - 0.10f * gait.run;
            float landing = BerserkerMotion.clamp(stance / heelEnd);
            float landingSlope = 1 - gait.run;
            float lower = BerserkerMotion.smooth(landing)
                    + landingSlope * landing * (1 - landing) * (1 - landing);
            // Early stance eases the heel-down angle back to flat, then the toe roll takes over
            // from pushStart onward.
            pitch = stance < heelEnd ? heel * DEG * (1 - lower) : toe * DEG * roll;
        } else {
            float t = (p - gait.duty) / (1 - gait.duty);
            double tangent = gait.distance * (1 - gait.duty);
            // Both end tangents equal the stance ground speed measured in swing time, so foot
            // velocity stays continuous at lift-off and touch-down.
            path = hermite(half, -half, tangent, tangent, t);
            double arch = t * t * (1 - t) * (1 - t);
            // arch peaks at 0.0625 at t = 0.5, and 0.0625 / 0.0665 * 1.064 ≈ 1.0, so the walking
            // lift peaks at 1 plus the brisk and sprint terms.
            double walkLift = (1.000 + 0.150 * gait.brisk + 0.150 * sprint)
                          * arch / (arch + 0.004) * 1.064;
            // The toe and heel rates at the stance boundaries, converted to swing time so the
            // swing pitch curve joins them smoothly.
            double toeVelocity = toe * (1 - gait.duty) / (gait.duty * (1 - pushStart(gait)));
            double heelVelocity = -heel * (1 - gait.duty) / (gait.duty * (0.36 - 0.10 * gait.run));
            double runPath = runCurve(t, half, tangent, heel, toe, 0, false);
            double runLift = curve(t, RUN_T, RUN_LIFT, RUN_LIFT_V);
            double runPitch = runCurve(t, half, tangent, heel, toe, toeVelocity, true);
            path += (runPath - path) * gait.run;
            lift = walkLift + (runLift - walkLift) * gait.run;
            // The 1.3 equals toeSlope when run is 0, matching the slope at which the stance toe
            // roll ends.
            double walkPitch = hermite(toe, heel, toeVelocity * 1.3, heelVelocity, t);
            pitch = (float) (walkPitch * (1 - gait.run) + runPitch * gait.run) * DEG;
        }
        // Shift the stride forward as the pace rises.
        path += 0.4 * gait.brisk + 0.4 * gait.run;
        // Pitch is scaled by move * forward, so it flattens at rest and reverses when walking
        // backward.
        pitch *= (move * forward);
        double sideTravel = path * side * 0.5 * move;
        // Each foot may step outward up to 1.25 but inward only 0.10, which keeps the feet from
        // crossing.
        sideTravel = left
                ? MathCompat.clamp(sideTravel, -0.10, 1.25)
                : MathCompat.clamp(sideTravel, -1.25, 0.10);
        // The ankle target slides parallel to the floor while the boot pitch rotates separately.
        double z = path * forward * (forward < 0 ? 0.72 : 1) * move;
        Vec3 hip = new Vec3(left ? 1.9 : -1.9, 12, 0);
        // 26.4 is the sole height; at flat pitch rollOffset lifts it by 1.8 to 24.6, which is the
        // hip's 12 plus ANKLE, so a resting leg is at full reach and solve() clamps it just short.
        // Subtracting root keeps the foot fixed while the body bobs.
        Vec3 foot = new Vec3(hip.f_82479_ + (left ? 0.55 : -0.55) * move + sideTravel,
                26.4 - lift * move, z)
                .m_82549_(ankleAnchorOffset(p, gait, move * forward, pitch))
                .m_82546_(root);
        return solve(hip, foot, pitch);
    }

    private static float pushStart(Profile gait) {
        return 0.62f - 0.12f * gait.run;
    }

    private static float toeSlope(Profile gait) {
        return 1.3f - 0.3f * gait.run;
    }

    /**
     * On the ground the offset follows the current pitch. In the air it is interpolated from the
     * toe-off offset to the heel-strike offset, with end velocities taken from dθ of rollOffset
     * times the angular rate, so the ankle does not jump at either boundary.
     */
    static Vec3 ankleAnchorOffset(float phase, Profile gait, float rotationScale, float pitch) {
        Vec3 ground = rollOffset(pitch);
        if (phase < gait.duty || gait.run >= 1f) return ground;
        double t = (phase - gait.duty) / (1 - gait.duty);
        float toe = (28f + 8f * gait.brisk + 6f * gait.run) * DEG * rotationScale;
        float heel = (-34f + 10f * gait.run) * DEG * rotationScale;
        Vec3 a = rollOffset(toe), b = rollOffset(heel);
        double angular = toe * toeSlope(gait) * (1 - gait.duty)
                / (gait.duty * (1 - pushStart(gait)));
        double landingAngular = -heel * (1 - gait.run) * (1 - gait.duty)
                / (gait.duty * (0.36 - 0.10 * gait.run));
        double pivot = toe >= 0 ? -3.77 : 2.85;
        // vy and vz are the pitch derivatives of rollOffset's y and z at the toe angle; the end
        // values do the same at the heel angle.
        double vy = (SOLE - ANKLE) * Math.sin(toe) + pivot * Math.cos(toe);
        double vz = -(SOLE - ANKLE) * Math.cos(toe) + pivot * Math.sin(toe);
        double landingPivot = heel >= 0 ? -3.77 : 2.85;
        double endVy = (SOLE - ANKLE) * Math.sin(heel) + landingPivot * Math.cos(heel);
        double endVz = -(SOLE - ANKLE) * Math.cos(heel) + landingPivot * Math.sin(heel);
        Vec3 air = new Vec3(0, hermite(a.f_82480_, b.f_82480_, vy * angular, endVy * landingAngular, t),
                hermite(a.f_82481_, b.f_82481_, vz * angular, endVz * landingAngular, t));
        // Fades the air path toward the ground offset as run rises; at run 1 it is already
        // returned above.
        return air.m_165921_(ground, gait.run);
    }

    /**
     * Key times and values for the running swing; RUN_LIFT_V, RUN_PITCH_V and RUN_PATH_V are
     * per-unit-t velocities, and pitch keys are in degrees until converted with DEG.
     */
    private static final double[] RUN_T = {0, 0.18, 0.42, 0.70, 0.88, 1};
    private static final double[] RUN_LIFT = {0, 3.8, 3.3, 2.5, 1.6, 0};
    private static final double[] RUN_LIFT_V = {0, 0, -3.0, -4.0, -13.0, 0};
    private static final double[] RUN_PITCH_V = {0, 0, -110, -30, 0, 0};
    private static final double[] RUN_PATH_V = {0, 0, -27, -18, 0, 0};

    private static double curve(double t, double[] times, double[] values, double[] velocities) {
        int i;
        // Finds the segment containing t, stopping at the last one. Example: t = 0.5 stops at i =
        // 2, the segment from 0.42 to 0.70, with local t ≈ 0.286.
        for (i = 0; i < times.length - 2 && t > times[i + 1]; i++) ;
        double duration = times[i + 1] - times[i];
        // Velocities are multiplied by the segment length because hermite expects tangents per
        // unit of local t.
        return hermite(values[i], values[i + 1], velocities[i] * duration,
                velocities[i + 1] * duration, (t - times[i]) / duration);
    }

    private static double runKey(int i, double half, float heel, float toe, boolean pitch) {
        if (pitch) return switch (i) { case 0 -> toe; case 1 -> 58; case 2 -> 10; case 3 -> -4; default -> heel; };
        return switch (i) {
            case 0 -> half; case 1 -> half + 0.40; case 2 -> 1.20; case 3 -> -4.30;
            case 4 -> -half - 0.30; default -> -half;
        };
    }

    private static double runCurve(double t, double half, double tangent, float heel, float toe,
            double toeVelocity, boolean pitch) {
        int i; for (i = 0; i < 4 && t > RUN_T[i + 1]; i++) ;
        double duration = RUN_T[i + 1] - RUN_T[i];
        // The first segment starts from the stance tangent (path) or toe rate (pitch), so the run
        // swing continues where stance ended; the path's last segment ends with the stance
        // tangent.
        double v0 = pitch ? (i == 0 ? toeVelocity : RUN_PITCH_V[i]) : (i == 0 ? tangent : RUN_PATH_V[i]);
        double v1 = pitch ? RUN_PITCH_V[i + 1] : (i == 4 ? tangent : RUN_PATH_V[i + 1]);
        return hermite(runKey(i, half, heel, toe, pitch), runKey(i + 1, half, heel, toe, pitch),
                v0 * duration, v1 * duration, (t - RUN_T[i]) / duration);
    }

    private static double hermite(double a, double b, double va, double vb, double t) {
        double t2 = t * t, t3 = t2 * t;
        // Cubic Hermite: value a at t = 0 and b at t = 1, with tangents va and vb per unit t.
        return (2 * t3 - 3 * t2 + 1) * a + (t3 - 2 * t2 + t) * va
         + (-2 * t3 + 3 * t2) * b + (t3 - t2) * vb;
    }

    /**
     * The max picks whichever sole edge, 3.77 or 2.85 from the ankle axis, hangs lower at this
     * pitch; pitch 0 gives 1.8.
     */
    public static double soleDepth(float pitch) {
        // Depth of the sole's lowest point below the ankle for the given boot pitch.
        return (SOLE - ANKLE) * Math.cos(pitch) + Math.max(3.77 * Math.sin(pitch), -2.85 * Math.sin(pitch));
    }

    // Offset from the ankle to the sole's contact point for the given boot pitch.
    public static Vec3 rollOffset(float pitch) {
        // The sole pivots on one edge for positive pitch and on the other for negative, matching
        // the branch in soleDepth.
        double pivot = pitch >= 0 ? -3.77 : 2.85;
        return new Vec3(0, -soleDepth(pitch),
                pivot - (SOLE - ANKLE) * Math.sin(pitch) - pivot * Math.cos(pitch));
    }

    // Reads the pitch back from the rotated boot.
    public static float bootPitch(Leg leg) {
        Vec3 down = BerserkerMotion.rotate(leg.boot, new Vec3(0, 1, 0));
        // For a pure X rotation, +Y becomes (0, cos, sin), so atan2 returns the pitch within (-π,
        // π].
        return (float) Math.atan2(down.f_82481_, down.f_82480_);
    }

    public static Vec3 soleCenter(Leg leg, Vec3 root) {
        // Reverses the placement in leg(), where the sole point plus rollOffset minus root gave
        // the ankle target.
        return leg.ankle.m_82549_(root).m_82546_(rollOffset(bootPitch(leg)));
    }

    // Two-bone inverse kinematics; the knee is bent toward -Z.
    public static Leg solve(Vec3 hip, Vec3 ankle, float pitch) {
        Vec3 delta = ankle.m_82546_(hip);
        double d = delta.m_82553_();
        Vec3 u = delta.m_82490_(1 / Math.max(1e-8, d));
        // Keep the distance within the range the two bones can reach.
        d = MathCompat.clamp(d, Math.abs(THIGH - SHIN) + 1e-3, ANKLE - 1e-3);
        ankle = hip.m_82549_(u.m_82490_(d));
        // Law of cosines: x is how far along hip→ankle the knee sits and y is its offset from that
        // line. At full reach, d ≈ 12.6 gives x ≈ 6.2 and y ≈ 0.
        double x = (THIGH * THIGH - SHIN * SHIN + d * d) / (2 * d);
        double y = Math.sqrt(Math.max(0, THIGH * THIGH - x * x));
        Vec3 pole = new Vec3(0, 0, -1);
        // Removes from -Z its component along the leg, so the knee bends in the plane holding the
        // leg and -Z.
        pole = pole.m_82546_(u.m_82490_(pole.m_82526_(u))).m_82541_();
        Vec3 knee = hip.m_82549_(u.m_82490_(x)).m_82549_(pole.m_82490_(y));
        return new Leg(hip, knee, ankle,
                BerserkerMotion.segmentRotation(hip, knee),
                BerserkerMotion.segmentRotation(knee, ankle),
                new Quaternionf().rotationX(pitch));
    }

    // Blends the ordinary limb rotation toward the solved leg by the smoothed weight.
    public static Leg blend(Leg target, Vec3 hip, Quaternionf ordinary, float weight) {
        float w = BerserkerMotion.smooth(weight);
        // Each slerp works on a fresh copy because JOML's slerp changes its receiver, and ordinary
        // is reused for all three.
        Quaternionf upper = new Quaternionf(ordinary).slerp(target.thigh, w);
        Quaternionf lower = new Quaternionf(ordinary).slerp(target.shin, w);
        Quaternionf boot = new Quaternionf(ordinary).slerp(target.boot, w);
        // Rebuilds knee and ankle from the blended rotations so the positions match what is drawn.
        Vec3 knee = hip.m_82549_(BerserkerMotion.rotate(upper, new Vec3(0, THIGH, 0)));
        Vec3 ankle = knee.m_82549_(BerserkerMotion.rotate(lower, new Vec3(0, SHIN, 0)));
        return new Leg(hip, knee, ankle, upper, lower, boot);
    }
}
