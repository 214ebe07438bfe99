/*
 * Poses a held object and the two arms that grip it over a progress timeline clamped to 0–48.
 * sample turns progress, pitch, time and movement inputs into a Frame holding the object's origin,
 * rotation and per-arm blend weights, moving along keyframes that curve interpolates. shoulder and
 * arm read that Frame to place each shoulder and blend each hand from its rest pose to a grip
 * point on the object. solveArm then fits a two-segment arm between the shoulder and that grip.
 */
package dev.mivaren.client;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RocketCarryMotion {
    public static final float UPPER = 4.9F;
    public static final float LOWER = 4.65F;
    public static final float TWIST = 0.55850536F;
    public static final Vec3 RIGHT_GRIP = new Vec3(0.0D, 3.55D, -0.9375D);
    public static final Vec3 LEFT_GRIP = new Vec3(0.625D, 3.14D, -4.75D);
    public static final Vec3 MOUNT = new Vec3(-4.5D, 1.75D, 6.0D);
    public static final Vec3 SADDLE = new Vec3(0.0D, 2.6875D, 4.0D);
    public static final Vec3 SHOULDER_SEAT = new Vec3(-6.65D, 0.0D, 0.0D);

    /**
     * Rotation is applied before origin, so point maps object-space offsets such as the grips into
     * the caller's space; the weights and ready come from ease and stay within 0–1.
     */
    public record Frame(Vec3 origin, Quaternionf rotation, float rightWeight, float leftWeight, float ready, float twist, float progress) {
        public Vec3 point(Vec3 p) {return origin.m_82549_(rotate(rotation, p));}
    }

    public record Arm(Vec3 shoulder, Vec3 elbow, Vec3 wrist, Quaternionf hand) {}

    /**
     * Smoothstep: t is clamped to a..b, then eased; for t=39.5 between 31 and 48, x=0.5 gives 0.5.
     */
    public static float ease(float t, float a, float b) {float x = Mth.m_14036_((t - a) / (b - a), 0, 1); return x * x * (3 - 2 * x);}

    /**
     * Degrees are converted to radians and combined in Z-Y-X order.
     */
    public static Quaternionf rotation(float x, float y, float z) {return new Quaternionf().rotationZYX(z * 0.017453292F, y * 0.017453292F, x * 0.017453292F);}

    public static Vec3 rotate(Quaternionf q, Vec3 p) {Vector3f v = q.transform(new Vector3f((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)); return new Vec3(v.x, v.y, v.z);}

    public static Frame sample(float progress, float pitch, float age, float walk, float amount, float air, boolean first) {
        if (first) pitch = 0;
        // 48 is the last keyframe time, where every later value has settled.
        progress = Mth.m_14036_(progress, 0, 48.0F);

        float ready = ease(progress, 31, 48);
        float twist = TWIST * ease(progress, 18, 43);
        Quaternionf mount = rotation(82, -15, 6);
        Quaternionf held = new Quaternionf().rotationY(-TWIST).rotateX(Mth.m_14036_(pitch, -45, 45) * 0.017453292F);

        // The origin is chosen so the rotated SADDLE lands on SHOULDER_SEAT: point(SADDLE) =
        // heldSaddle + rotate(held, SADDLE) = SHOULDER_SEAT.
        Vec3 heldSaddle = SHOULDER_SEAT.m_82546_(rotate(held, SADDLE));
        Vec3[] heldPoints = {MOUNT, new Vec3(-8.0, 1.1D, 6.1D), new Vec3(-7.8, -4.3D, 1.5D), heldSaddle.m_82520_(-0.16D, -0.12D, 0.12D), heldSaddle};
        Vec3[] angles = {new Vec3(82, -15, 6), new Vec3(76, -24, -3), new Vec3(36, -32, -7), new Vec3(0, -32, 0), new Vec3(0, -32, 0)};
        // One time per entry in heldPoints and angles; curve needs all three arrays the same
        // length.
        float[] times = {10, 20, 31, 41, 48};
        Vec3 origin = curve(progress, times, heldPoints);
        Vec3 euler = curve(progress, times, angles);
        // mount uses the same angles as the first keyframe, so there is no jump at time 10.
        Quaternionf q = progress <= times[0] ? mount : rotation((float) euler.f_82479_, (float) euler.f_82480_, (float) euler.f_82481_);
        // Euler interpolation alone need not match held, so the slerp forces the rotation to equal
        // held exactly once progress reaches 48.
        q.slerp(held, ease(progress, 31, 48));

        // anchor keeps idle motion at zero until progress 38; ground removes walking bob as air
        // rises to 1.
        float anchor = ease(progress, 38, 48), ground = 1 - air;
        double breath = Math.sin(age * .085D) * .055D, gait = Math.sin(walk * .62D) * Mth.m_14036_(amount, 0, 1) * .14D * ground, reveal = RocketHandlingMotion.pulse(progress, 36, 41, 48);
        origin = origin.m_82520_(anchor * (gait * .35D + Math.sin(age * .085D) * .018D), anchor * (breath + Math.cos(walk * 1.24D) * amount * .06D * ground - air * .48D) + reveal * .09D, anchor * Math.sin(age * .085D) * .025D + reveal * .07D);
        q.rotateZ(anchor * (float) (gait * .012D));
        // The right hand blends in over 0–10 and the left over 19–35.
        return new Frame(origin, q, ease(progress, 0, 10), ease(progress, 19, 35), ready, twist, progress);
    }

    // Cubic Hermite interpolation through the keyframes, using Catmull-Rom tangents and zero tangents at the ends.
    private static Vec3 curve(float t, float[] times, Vec3[] points) {
        if (t <= times[0]) return points[0];
        if (t >= times[times.length - 1]) return points[points.length - 1];
        // Finds i with times[i] < t <= times[i+1]; for t=25, i=1, run=11, f=5/11.
        int i = 0; while (t > times[i + 1]) i++;
        double run = times[i + 1] - times[i], f = (t - times[i]) / run;
        // Tangents are per unit of time; the run factor below rescales them to the segment's 0–1
        // parameter.
        Vec3 a = i == 0 ? Vec3.f_82478_ : points[i + 1].m_82546_(points[i - 1]).m_82490_(1F / (times[i + 1] - times[i - 1]));
        Vec3 b = i + 1 == points.length - 1 ? Vec3.f_82478_ : points[i + 2].m_82546_(points[i]).m_82490_(1F / (times[i + 2] - times[i]));
        double f2 = f * f, f3 = f2 * f;
        return points[i].m_82490_(2 * f3 - 3 * f2 + 1).m_82549_(a.m_82490_((f3 - 2 * f2 + f) * run))
                .m_82549_(points[i + 1].m_82490_(-2 * f3 + 3 * f2)).m_82549_(b.m_82490_((f3 - f2) * run));
    }

    /**
     * Rotation turning +Y toward the start-to-end direction.
     */
    public static Quaternionf segment(Vec3 start, Vec3 end) {
        Vec3 v = end.m_82546_(start).m_82541_();
        return new Quaternionf().rotationTo(new Vector3f(0, 1, 0), new Vector3f((float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_));
    }

    public static Vec3 shoulder(Frame frame, boolean left, boolean idle) {
        Vec3 seat = new Vec3(left ? 5.68D : -5.68D, 2, 0);
        // carry rises over 0–8 and falls over 22–37, so only the right shoulder shifts mid-lift;
        // the left follows ready.
        float carry = ease(frame.progress, 0, 8) * (1 - ease(frame.progress, 22, 37));
        return left ? seat.m_82520_(-.25D * frame.ready, 0, -.35D * frame.ready)
                : seat.m_82520_(-.5D * carry, -.25D * carry, 1.6D * carry);
    }

    public static Arm arm(Frame frame, boolean left, Vec3 shoulder, Vec3 rest, Quaternionf restHand) {
        return arm(frame, left, shoulder, rest, restHand, 0.0F);
    }

    public static Arm arm(Frame frame, boolean left, Vec3 shoulder, Vec3 rest, Quaternionf restHand, float aim) {
        float weight = left ? frame.leftWeight : frame.rightWeight;
        Quaternionf hand = new Quaternionf(restHand).slerp(frame.rotation, weight);
        // Weight 0 leaves the wrist and hand at rest, and weight 1 puts them on the grip.
        Vec3 wrist = rest.m_165921_(frame.point(left ? LEFT_GRIP : RIGHT_GRIP), weight);
        // The elbow pole swings with aim; the four-argument overload passes 0.
        Vec3 pole = new Vec3(left ? .25D : -.85D, 1, .2D).m_165921_(new Vec3(left ? -.25D : .85D, 1, -.5D), ease(aim, 0, 1));
        return solveArm(shoulder, wrist, hand, pole);
    }

    // Two-bone IK: pulls the shoulder in when out of reach, then bends the elbow towards the pole.
    public static Arm solveArm(Vec3 shoulder, Vec3 wrist, Quaternionf hand, Vec3 pole) {
        Vec3 fingerGrip = wrist.m_82549_(rotate(hand, new Vec3(0, 0, 1.55D)));
        // Just below UPPER + LOWER = 9.55, so a clamped arm stays slightly bent.
        double reach = 9.510000190734864D;
        Vec3 vector = fingerGrip.m_82546_(shoulder);
        double raw = vector.m_82553_();
        if (raw > reach) {
            // Moves the shoulder toward the target by the excess, leaving it exactly reach away.
            shoulder = shoulder.m_82549_(vector.m_82541_().m_82490_(raw - reach));
            vector = fingerGrip.m_82546_(shoulder);
        }
        double length = Math.max(.001D, vector.m_82553_());
        Vec3 axis = vector.m_82490_(1D / length);
        // Law of cosines: 2.3875 equals UPPER² − LOWER², giving the elbow's distance along the
        // axis.
        double along = (2.3874988555908203D + length * length) / (2 * length);
        // 24.01 equals UPPER²; the clamp yields a straight arm when the target is closer than the
        // segments allow.
        double across = Math.sqrt(Math.max(0D, 24.010000228881836D - along * along));
        // Keeps only the pole's part across the axis; if that vanishes, the fallback bends about Z
        // crossed with the axis.
        Vec3 bend = pole.m_82546_(axis.m_82490_(pole.m_82526_(axis))).m_82541_();
        if (bend.m_82556_() < .001D) bend = new Vec3(0, 0, 1).m_82537_(axis).m_82541_();
        return new Arm(shoulder, shoulder.m_82549_(axis.m_82490_(along)).m_82549_(bend.m_82490_(across)), fingerGrip, hand);
    }

    private RocketCarryMotion() {}
}
