/*
 * Computes two-armed aura gesture poses as pure functions of time inputs, with no mutable state.
 * sample picks one of three variants and evaluates each arm channel through gesture, angle and
 * curve, which interpolate six keyframes with a monotone cubic Hermite spline. It then adds a
 * support lift for the idle arm, breathing, walking sway and an opening spread, and samples
 * separate torso curves. Keyframes are converted to radians when the class loads, and their
 * channels are copied once into flat per-variant arrays.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;

/** Pure, deterministic two-armed aura gesture poses for world and first-person rendering. */
public final class AuraMotion {
    public static final float ELBOW = 4.5F;
    public static final float WRIST = 8.75F;

    /**
     * All angles are in radians; mix blends every component linearly by w, while add offsets only
     * pitch and roll.
     */
    public record Arm(float pitch, float yaw, float roll, float elbow, float elbowYaw, float wrist, float twist) {
        Arm mix(Arm b, float w) {
            return new Arm(lerp(pitch, b.pitch, w), lerp(yaw, b.yaw, w), lerp(roll, b.roll, w),
                    lerp(elbow, b.elbow, w), lerp(elbowYaw, b.elbowYaw, w), lerp(wrist, b.wrist, w),
                    lerp(twist, b.twist, w));
        }

        Arm add(float pitch, float roll) {
            return new Arm(this.pitch + pitch, yaw, this.roll + roll, elbow, elbowYaw, wrist, twist);
        }
    }

    public record Pose(Arm right, Arm left, float torsoYaw, float torsoRoll, float torsoPitch,
                       float chin, float amount) {
    }

    /**
     * Takes degrees so the keyframe tables stay readable, and stores radians.
     */
    private static Arm arm(float p, float y, float r, float e, float ey, float w, float t) {
        return new Arm(rad(p), rad(y), rad(r), rad(e), rad(ey), rad(w), rad(t));
    }

    // Shared rest pose that every variant starts from and returns to.
    private static final Arm RIGHT = arm(-7, -2, 11, -13, 0, -3, 0);
    private static final Arm LEFT = arm(-9, 2, -11, -11, 0, -3, 0);

    // One row per variant: six keyframes from the rest pose back to the rest pose.
    private static final Arm[][] KEYS = {{
            RIGHT, arm(-22, -14, 19, -106, 0, 14, -12), arm(-83, -9, 12, -12, 0, -52, -8),
            arm(-88, -8, 12, -8, 0, -46, -6), arm(-36, -5, 16, -54, 0, 5, -3), RIGHT
    }, {
            LEFT, arm(-64, 32, -12, -80, 0, -12, 24), arm(-76, -35, -23, -19, -4, -16, -24),
            arm(-72, -43, -27, -16, -4, -10, -30), arm(-30, -21, -19, -45, 0, 8, -8), LEFT
    }, {
            RIGHT, arm(-102, 15, 19, -61, 0, -20, 14), arm(-58, -4, 14, -22, 0, 43, -12),
            arm(-37, -5, 17, -14, 0, 34, -12), arm(-19, -3, 15, -40, 0, 10, -4), RIGHT
    }};

    // First-person keyframes: the same gestures with higher lifts, sharing the rest pose.
    private static final Arm CAMERA_RIGHT = RIGHT;
    private static final Arm CAMERA_LEFT = LEFT;
    private static final Arm[][] CAMERA_KEYS = {{
            CAMERA_RIGHT, arm(-68, -10, 17, -100, 0, 14, -12), arm(-102, -9, 11, -12, 0, -52, -8),
            arm(-106, -7, 12, -8, 0, -46, -6), arm(-34, -5, 14, -40, 0, 5, -3), CAMERA_RIGHT
    }, {
            CAMERA_LEFT, arm(-88, 26, -12, -64, 0, -12, 24), arm(-92, -32, -22, -22, -4, -16, -24),
            arm(-88, -38, -25, -17, -4, -10, -30), arm(-30, -14, -14, -40, 0, 8, -8), CAMERA_LEFT
    }, {
            CAMERA_RIGHT, arm(-128, 13, 16, -42, 0, -20, 14), arm(-78, -6, 13, -18, 0, 43, -12),
            arm(-65, -6, 16, -14, 0, 34, -12), arm(-25, -3, 14, -33, 0, 6, -4), CAMERA_RIGHT
    }};

    /**
     * Each time table must rise strictly from 0 to 16, because curve treats 16 as the end and
     * steps forward to the first key time at or after t.
     */
    private static final float[] TIMES = {0, 2.6F, 4.0F, 5.2F, 8.8F, 16};
    private static final float[] UPPER_TIMES = {0, 2.2F, 4.0F, 5.2F, 8.8F, 16};
    private static final float[] WRIST_TIMES = {0, 2.8F, 4.0F, 5.5F, 9.4F, 16};
    private static final float[] CAMERA_UPPER_TIMES = {0, 2.2F, 4.0F, 5.2F, 10.8F, 16};
    private static final float[] CAMERA_ELBOW_TIMES = {0, 2.6F, 4.0F, 5.2F, 10.8F, 16};
    private static final float[] CAMERA_WRIST_TIMES = {0, 2.8F, 4.0F, 5.5F, 11.4F, 16};
    private static final float[] BODY_TIMES = {0, 2.1F, 3.8F, 5.0F, 8.4F, 16};
    private static final float[][] BODY_YAW = {{0, 7, -6, -7, -2, 0}, {0, 6, -9, -10, -3, 0}, {0, 3, -4, -5, -1, 0}};
    private static final float[][] BODY_ROLL = {{0, -1, 1, 1.2F, 0.4F, 0}, {0, 1, -1.5F, -1.5F, -0.4F, 0}, {0, -1, 0.8F, 1, 0, 0}};
    private static final float[][] BODY_PITCH = {{0, -1, 2, 2.5F, 1, 0}, {0, -.5F, 1, 1.5F, .5F, 0}, {0, -2.5F, 4, 4.5F, 1, 0}};
    private static final float[] SUPPORT = {0, 0.2F, 1, 1, 0.45F, 0};
    /**
     * These must stay below KEYS and CAMERA_KEYS, since static fields initialise top to bottom and
     * channels would otherwise read null rows.
     */
    private static final float[][][] WORLD_CURVES = channels(KEYS);
    private static final float[][][] CAMERA_CURVES = channels(CAMERA_KEYS);

    /**
     * Quintic smootherstep: the input is clamped to 0..1, both ends have zero slope and curvature,
     * and 0.5 maps to 0.5.
     */
    public static float ease(float t) {
        t = MathCompat.clamp(t, 0, 1);
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /** Downward hand offset: 16 at rest, 0 at full lift. */
    public static float handDrop(float lift) {
        return 16.0F * (1.0F - MathCompat.clamp(lift, 0.0F, 1.0F));
    }

    /** Quick overshoot-free lift into the hold and a separate ease back down. */
    public static float handLift(float attack, int variant, boolean left) {
        // Only the gesturing hand lifts: the left hand for variant 1, the right hand otherwise. At
        // attack 2.6 the rise is 1 and the fall factor is ease(negative), which is 0, so the lift
        // is 1. At 16 the result is 0.
        if (!Float.isFinite(attack) || attack <= 0 || attack >= 16 || (variant == 1) != left) return 0;
        return MathCompat.clamp(ease(attack / 2.6F) * (1 - ease((attack - 5.5F) / 10.5F)), 0, 1);
    }

    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float rad(float degrees) {
        return degrees * (float) Math.PI / 180.0F;
    }

    /**
     * The harmonic mean of the two neighbouring slopes keeps the spline from overshooting. For
     * example, slopes 2 and 6 give 2·2·6/8 = 3. The tangent is zero when the slopes differ in sign
     * and at keys 0, 1 and 5.
     */
    private static float tangent(float prev, float value, float next, int key, float[] times) {
        if (key <= 1 || key >= times.length - 1) return 0.0F;
        float a = (value - prev) / (times[key] - times[key - 1]);
        float b = (next - value) / (times[key + 1] - times[key]);
        if (a * b <= 0.0F) return 0.0F;
        return 2.0F * a * b / (a + b);
    }

    /**
     * Assumes six keys. At t = 4.0 with TIMES the search stops at i = 2, giving u = 1, so the
     * result is exactly keys[2]. Because times[5] is 16 and t < 16 here, the loop always stops by
     * i = 5.
     */
    private static float curve(float[] keys, float t, float[] times) {
        if (t <= 0 || t >= 16) return keys[t <= 0 ? 0 : 5];
        int i = 1;
        while (t > times[i]) i++;
        float h = times[i] - times[i - 1], u = (t - times[i - 1]) / h;
        // m0 and m1 are zero where tangent would return zero anyway, which also keeps keys[i - 2]
        // and keys[i + 1] inside the array.
        float m0 = i <= 2 ? 0 : tangent(keys[i - 2], keys[i - 1], keys[i], i - 1, times);
        float m1 = i >= 5 ? 0 : tangent(keys[i - 1], keys[i], keys[i + 1], i, times);
        return (2 * u * u * u - 3 * u * u + 1) * keys[i - 1]
                + (u * u * u - 2 * u * u + u) * h * m0
                + (-2 * u * u * u + 3 * u * u) * keys[i]
                + (u * u * u - u * u) * h * m1;
    }

    /**
     * The index order must match angle: indices 0 to 2 are the upper-arm channels, 3 to 4 the
     * elbow channels and 5 to 6 the wrist channels.
     */
    private static float channel(Arm a, int channel) {
        return switch (channel) {
            case 0 -> a.pitch();
            case 1 -> a.yaw();
            case 2 -> a.roll();
            case 3 -> a.elbow();
            case 4 -> a.elbowYaw();
            case 5 -> a.wrist();
            default -> a.twist();
        };
    }

    // Precompute the seven animation channels of every variant's keyframes once.
    private static float[][][] channels(Arm[][] keys) {
        // The shape is fixed at three variants, seven channels and six keys, so every keyframe
        // table must have exactly those dimensions.
        float[][][] out = new float[3][7][6];
        for (int v = 0; v < 3; v++) {
            for (int c = 0; c < 7; c++) {
                for (int i = 0; i < 6; i++) out[v][c][i] = channel(keys[v][i], c);
            }
        }
        return out;
    }

    /**
     * First-person timing holds the fourth key until 10.8 or 11.4 rather than 8.8 or 9.4. The
     * world elbow channels use TIMES.
     */
    private static float angle(float[][] keys, int channel, float t, boolean first) {
        float[] times = first
                ? channel < 3 ? CAMERA_UPPER_TIMES : channel < 5 ? CAMERA_ELBOW_TIMES : CAMERA_WRIST_TIMES
                : channel < 3 ? UPPER_TIMES : channel < 5 ? TIMES : WRIST_TIMES;
        return curve(keys[channel], t, times);
    }

    private static Arm gesture(int variant, float t, boolean first) {
        Arm[][] keys = first ? CAMERA_KEYS : KEYS;
        // Outside the attack window the variant's rest key is returned without interpolation.
        if (t < 0 || t >= 16) return keys[variant][0];
        float[][] k = (first ? CAMERA_CURVES : WORLD_CURVES)[variant];
        return new Arm(angle(k, 0, t, first), angle(k, 1, t, first), angle(k, 2, t, first),
                angle(k, 3, t, first), angle(k, 4, t, first), angle(k, 5, t, first),
                angle(k, 6, t, first));
    }

    public static Pose sample(float elapsed, float attack, int variant, float amount, float age,
                              float gait, float speed, float air, boolean first) {
        variant = MathCompat.clamp(variant, 0, 2);
        speed = MathCompat.clamp(speed, 0, 1);
        air = MathCompat.clamp(air, 0, 1);
        // Breathing has an amplitude of 0.009 rad and a period of about 84 age units.
        float breathe = (float) Math.sin(age * 0.075) * 0.009F;
        float walk = (float) Math.cos(gait * 0.6662F) * speed * 0.11F * (1 - air) * (first ? 0.25F : 1);
        // The opening term rises to 1 at elapsed 6 and falls back to 0 at 12.
        float opening = elapsed >= 0 && elapsed < 12
                ? (float) Math.sin(Math.PI * ease(elapsed / 12)) : 0;
        Arm r = gesture(variant, attack, first);
        Arm l = first ? CAMERA_LEFT : LEFT;
        // Variant 1 gestures with the left arm, so the sampled gesture moves to l and the right
        // arm holds the rest pose.
        if (variant == 1) {
            l = r;
            r = first ? CAMERA_RIGHT : RIGHT;
        }
        // acting fades the walking sway out while a gesture plays. At attack 2 it is ease(1)·(1 −
        // 0), which is 1.
        float acting = attack >= 0 && attack < 16
                ? ease(attack / 2) * (1 - ease((attack - 5) / 11))
                : 0;
        float idle = 1 - acting;
        // The non-gesturing arm gets up to 5° of pitch and ±3° of roll. SUPPORT reaches full
        // strength between times 4.0 and 5.2.
        float support = attack >= 0 && attack < 16 ? curve(SUPPORT, attack, TIMES) : 0;
        if (variant == 1) r = r.add(rad(5) * support, rad(3) * support);
        else l = l.add(rad(5) * support, rad(-3) * support);
        // Breathing and walking push the two arms in opposite directions, being airborne lowers
        // both, and opening spreads their roll apart.
        r = r.add(breathe + walk * idle - 0.11F * air, opening * 0.1F);
        l = l.add(-breathe - walk * idle - 0.10F * air, -opening * 0.1F);
        // A negative attack samples the torso at 16, where every body table ends at 0, so the
        // torso rests.
        float t = attack < 0 ? 16 : attack;
        return new Pose(r, l, rad(curve(BODY_YAW[variant], t, BODY_TIMES)),
                rad(curve(BODY_ROLL[variant], t, BODY_TIMES)),
                rad(curve(BODY_PITCH[variant], t, BODY_TIMES)), -0.035F, MathCompat.clamp(amount, 0, 1));
    }

    private AuraMotion() {
    }
}
