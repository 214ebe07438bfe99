/*
 * Computes a procedural two-legged walk pose from a gait phase in radians, a speed and a movement
 * direction. A first pass works out each foot's travel, lift, pitch and load, and how far the
 * pelvis must drop so both feet stay reachable. A second pass solves two-bone inverse kinematics
 * for each leg with the thigh and shin lengths and turns the foot orientation into ModelPart
 * angles. The resulting Pose holds pelvis and chest offsets plus a left and right Leg, which
 * armSwing and elbow read to drive the arms.
 */
package dev.mivaren.client;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;

/** Procedural IK gait for the Titan legs. */
final class TitanGait {
    static final float THIGH = 7.71F;
    static final float SHIN = 6.80F;
    static final float SOLE = 2.49F;
    private static final float LIFT_OFF = 0.08F;
    private static final float CONTACT = 0.5F;

    private TitanGait() { }

    /** modelYaw=0; +Z is forward. */
    static Pose sample(final float phase, final float speed, final boolean crouch,
                       final float forwardAxis, final float lateralAxis) {
        // Speed is clamped and smoothstepped into m, which scales every motion term so the pose
        // settles to rest at zero speed.
        float m = smooth(Mth.m_14036_(speed, 0.0F, 1.0F));
        // The direction input is normalised only when it is longer than 1: (1, 1) becomes about
        // (0.707, 0.707), while (0.5, 0) is kept.
        float axisScale = Math.max(1.0F, Mth.m_14116_(forwardAxis * forwardAxis + lateralAxis * lateralAxis));
        float forward = forwardAxis / axisScale;
        float lateral = lateralAxis / axisScale;
        float[] travel = new float[2];
        float[] lift = new float[2];
        float[] footPitch = new float[2];
        float[] load = new float[2];
        float reachDrop = 0.0F;
        float pelvisX = -0.48F * cos(phase - 0.20F) * m;
        for (int i = 0; i < 2; i++) {
            // One full gait cycle spans 2π of phase; the second leg is offset by half a cycle.
            float cycle = wrap(phase / (float)Math.PI * 0.5F + i * 0.5F);
            // Swing covers cycle 0.08 up to 0.5; the remaining 0.58 of the cycle is stance.
            if (cycle >= LIFT_OFF && cycle < CONTACT) {
                float u = (cycle - LIFT_OFF) / (CONTACT - LIFT_OFF);
                float tangent = 1.4482759F;
                // The Hermite curve runs travel from +1 at lift-off to -1 at contact, with equal
                // end tangents.
                travel[i] = hermite(1.0F, -1.0F, tangent, tangent, u);
                float arch = sin((float)Math.PI * u);
                // Lift peaks at 3.15 mid-swing (u = 0.5) and is zero at both ends.
                lift[i] = 3.15F * arch * arch * m;
                // The resolved drive angle: toe down in preload, heel just before
                // strike, toe through push-off, then neutral in flight.
                footPitch[i] = -0.17F * sin(2.0F * (float)Math.PI * u) * m;
            } else {
                // Stance maps cycle 0.5, through the wrap, to 0.08 onto 0..1, carrying travel
                // linearly from -1 back to +1.
                float stance = wrap(cycle - CONTACT) / 0.58F;
                travel[i] = -1.0F + 2.0F * stance;
            }
            float sinceContact = wrap(cycle - CONTACT);
            // Load rises to 1 at 0.055 of a cycle after contact and falls back to 0 at 0.22.
            load[i] = pulse(sinceContact, 0.055F, 0.22F) * m;
            float z = travel[i] * 6.5F * m * forward;
            // The pelvis swings toward the supporting side; the shared x origin
            // is at the hips, so that swing is subtracted before reaching the ankle.
            float x = lateral * travel[i] * 1.7F * m
                    + (i == 0 ? -1 : 1) * Math.abs(lateral) * 1.9F * m - pelvisX;
            float reach = THIGH + SHIN;
            // This is the pelvis drop needed for the full leg length to reach the foot offset.
            // With z = 6.5 and x = 0 the ankle needs about 12.97 of vertical reach, so the drop is
            // 14.51 minus that, about 1.54. The largest value over both legs is kept, and the
            // inner max of 1 keeps the square root defined.
            reachDrop = Math.max(reachDrop, reach
                    - Mth.m_14116_(Math.max(1.0F, reach * reach - z * z - x * x)));
        }
        // Total drop adds a base sink with speed, 0.48 per unit of summed load, and 1.65 when
        // crouching.
        float drop = reachDrop + 0.30F * m + 0.48F * (load[0] + load[1])
                + (crouch ? 1.65F : 0.0F);
        Leg[] legs = new Leg[2];
        float pelvisTwist = 0.028F * sin(phase - 0.24F) * m * forward;
        float pelvisRoll = 0.026F * cos(phase - 0.28F) * m;
        for (int i = 0; i < 2; i++) {
            // Repeats the first pass's foot offsets, which depend only on values already stored.
            float z = travel[i] * 6.5F * m * forward;
            float x = lateral * travel[i] * 1.7F * m
                    + (i == 0 ? -1 : 1) * Math.abs(lateral) * 1.9F * m - pelvisX;
            // The three plated toes stay horizontal during stance. With our
            // +Z-forward x rotation, a negative angle raises the toe.
            float a = footPitch[i];
            // Only the Y-rotated toe and right heel descend; the uncanted
            // left heel stays in the same coronal plane as the toes.
            float bottom = SOLE * cos(a)
                    + (a < 0.0F ? 4.01F : 6.00F) * Math.abs(sin(a));
            // Hip-to-ankle height is the leg length less the pelvis drop, the swing lift, and any
            // extra depth the pitched foot gains below the sole.
            float y = THIGH + SHIN - drop - lift[i]
                    - Math.max(0.0F, bottom - SOLE);
            float planeY = Mth.m_14116_(y * y + x * x);
            // The clamp keeps the law-of-cosines terms inside acos's domain; at full length the
            // knee angle is 0.
            float distance = Mth.m_14036_(Mth.m_14116_(planeY * planeY + z * z),
                    0.1F, THIGH + SHIN);
            float knee = acos((distance * distance - THIGH * THIGH - SHIN * SHIN)
                    / (2.0F * THIGH * SHIN));
            // Hip pitch aims at the ankle and then backs off by the angle between the thigh and
            // the hip-to-ankle line.
            float hip = (float)Math.atan2(z, planeY)
                    - acos((THIGH * THIGH + distance * distance - SHIN * SHIN)
                    / (2.0F * THIGH * distance));
            // Negative ModelPart Z lowers local +Y to the left in the front view.
            float roll = -(float)Math.atan2(x, y);
            // Counter-rotates by the summed hip and knee pitch and by the roll so the foot starts
            // level, then applies the drive angle a.
            Quaternionf q = new Quaternionf().rotateX(-hip - knee).rotateZ(-roll).rotateX(a);
            // ModelPart X/Y/Z extraction for this vanilla Euler order.
            float ankleX = (float)Math.atan2(q.y * q.z + q.w * q.x,
                    0.5F - q.x * q.x - q.y * q.y);
            // The clamp guards asin against rounding just past ±1.
            float ankleY = (float)Math.asin(Mth.m_14036_(2.0F * (q.w * q.y - q.x * q.z), -1.0F, 1.0F));
            float ankleZ = (float)Math.atan2(q.x * q.y + q.w * q.z,
                    0.5F - q.y * q.y - q.z * q.z);
            legs[i] = new Leg(hip, roll, knee, ankleX, ankleY, ankleZ, lift[i], travel[i], load[i]);
        }
        // Dividing by π instead of 2π gives one chest dip per step rather than one per cycle,
        // trailing contact by 0.045.
        float delayedLoad = pulse(wrap(phase / (float)Math.PI - 0.045F), 0.11F, 0.44F) * m;
        float pitch = crouch ? 0.120F : 0.035F * m * forward;
        float pelvisPitch = -0.16F * cos(phase - 0.38F) * m;
        return new Pose(pelvisX, drop, pelvisPitch, 0.23F * delayedLoad,
                pitch, pelvisTwist, pelvisRoll,
                m, legs[0], legs[1]);
    }

    /**
     * The arm swings opposite to its paired leg's travel, plus a small constant offset that grows
     * with movement.
     */
    static float armSwing(Leg leg, float movement) {
        return -0.20F * leg.travel * movement - 0.035F * movement;
    }

    static float elbow(Leg leg, float movement) {
        return -0.13F - 0.065F * movement - 0.055F * leg.load;
    }

    static float smooth(float x) {
        x = Mth.m_14036_(x, 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    private static float acos(float x) {
        return (float)Math.acos(Mth.m_14036_(x, -1.0F, 1.0F));
    }

    private static float sin(float x) { return (float)Math.sin(x); }

    private static float cos(float x) { return (float)Math.cos(x); }

    /**
     * Fractional part via floor, so -0.25 wraps to 0.75.
     */
    private static float wrap(float x) { return x - Mth.m_14143_(x); }

    /**
     * Smoothstep rise to 1 at peak, then smoothstep fall to 0 at end; past end it stays 0.
     */
    private static float pulse(float time, float peak, float end) {
        return time < peak ? smooth(time / peak)
                : 1.0F - smooth((time - peak) / (end - peak));
    }

    /**
     * Cubic Hermite basis: gives a at t = 0 and b at t = 1, with end slopes va and vb.
     */
    private static float hermite(float a, float b, float va, float vb, float t) {
        float t2 = t * t;
        float t3 = t2 * t;
        return (2.0F * t3 - 3.0F * t2 + 1.0F) * a
                + (t3 - 2.0F * t2 + t) * va
                + (-2.0F * t3 + 3.0F * t2) * b
                + (t3 - t2) * vb;
    }

    record Leg(float hip, float roll, float knee,
               float ankleX, float ankleY, float ankleZ,
               float lift, float travel, float load) { }

    record Pose(float pelvisX, float drop, float chestX, float chestDrop,
                float pitch, float yaw, float roll, float movement,
                Leg left, Leg right) {
        /**
         * Index 0 is left, the leg that sample offsets toward negative x.
         */
        Leg leg(final int index) { return index == 0 ? left : right; }
    }
}
