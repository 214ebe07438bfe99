/*
 * Computes the pose of the weapon, the loose round and the loading hand over a 50-tick reload, and
 * bends the arms to follow it. sample clamps the tick and eases the weapon into a service pose and
 * back. It moves the round from a fixed source through a curved handoff into its seat, and places
 * the palm for each stage. arm and supportArm blend a base arm toward that Pose through
 * relaxedArm. curve supplies the spline used for the handoff, the round angles and the palm path.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class RocketReloadMotion {
    /**
     * These are tick marks: the round is taken at PICKUP and counts as seated from SEATED, and
     * sample clamps to DURATION.
     */
    public static final float PICKUP = 16.0F;
    public static final float SEATED = 37.0F;
    public static final float DURATION = 50.0F;
    public static final Vec3 SOURCE = new Vec3(4.1D, 17.40625D, 6.4D);
    public static final Vec3 ROUND_GRIP = new Vec3(0.0D, 0.0D, -15.35D);
    public static final Quaternionf SOURCE_ROTATION = RocketCarryMotion.rotation(-90.0F, 0.0F, 0.0F);

    public record Round(Vec3 origin, Quaternionf rotation) {
        public Vec3 point(Vec3 local) {
            return origin.m_82549_(RocketCarryMotion.rotate(rotation, local));
        }
    }

    public record Pose(RocketCarryMotion.Frame weapon, Vec3 palm, Quaternionf hand, float handWeight, Round round,
                       boolean carried, boolean seated, float grasp, float work) {}

    private static float ease(float time, float start, float end) {
        return RocketCarryMotion.ease(time, start, end);
    }

    public static Pose sample(float tick, RocketCarryMotion.Frame ready) {
        return sample(tick, ready, false);
    }

    public static Pose sample(float tick, RocketCarryMotion.Frame ready, boolean drawn) {
        float time = MathCompat.clamp(tick, 0.0F, DURATION);
        // work ramps in over ticks 0–12, stays at 1, and ramps out over 40–50.
        float work = ease(time, 0.0F, 12.0F) * (1.0F - ease(time, 40.0F, DURATION));
        Quaternionf serviceQ = RocketCarryMotion.rotation(0.0F, -95.0F, 0.0F);
        Quaternionf q = new Quaternionf(ready.rotation()).slerp(serviceQ, work);
        // The arc term peaks at work 0.5, lifting 12·0.25 = 3 units, or 0.5 when drawn.
        Vec3 origin = ready.origin()
                .m_165921_(new Vec3(-6.5D, drawn ? -2.2D : 2.0D, -5.5D), work)
                .m_82520_(0.0D, (drawn ? 2 : 12) * work * (1.0F - work), 0.0D);

        Vec3 support = origin.m_82549_(RocketCarryMotion.rotate(q, RocketCarryMotion.RIGHT_GRIP));
        float offer = RocketHandlingMotion.pulse(time, 19.0F, 25.0F, 33.0F);
        float press = RocketHandlingMotion.pulse(time, 33.0F, 37.0F, 41.0F);
        q.rotateY((float) Math.toRadians(1.2D * offer)).rotateX((float) Math.toRadians(-0.65D * offer + 0.30D * press));
        // Rebuilding origin from support keeps the right grip fixed, so the offer and press tilts
        // pivot about it.
        origin = support.m_82546_(RocketCarryMotion.rotate(q, RocketCarryMotion.RIGHT_GRIP));

        // Short recoil kick at the start of the cycle.
        float shot = RocketHandlingMotion.pulse(time, 0.0F, 0.8F, 4.5F);
        q.rotateX((float) Math.toRadians(-0.8D * shot));
        origin = origin.m_82520_(0.0D, -0.08D * shot, 0.18D * shot);

        RocketCarryMotion.Frame weapon = new RocketCarryMotion.Frame(origin, q, ready.rightWeight(),
                ready.leftWeight(), ready.ready(), ready.twist(), ready.progress());
        Round source = new Round(SOURCE, new Quaternionf(SOURCE_ROTATION));
        // The seated and offered spots lie 8.5 apart along the weapon's local Z and copy q.
        Round seated = new Round(weapon.point(new Vec3(0.0D, 0.0D, 3.20625D)), new Quaternionf(q));
        Round offered = new Round(weapon.point(new Vec3(0.0D, 0.0D, -5.29375D)), new Quaternionf(q));
        Vec3 grip;
        Quaternionf roundQ;
        if (time < PICKUP) {
            grip = source.point(ROUND_GRIP);
            roundQ = new Quaternionf(SOURCE_ROTATION);
        } else {
            // From 16 to 28 the grip follows the spline through a fixed midpoint, then it eases
            // from offered to seated over 28–37.
            grip = time < 28.0F
                    ? curve(time, new float[]{PICKUP, 22.0F, 28.0F}, new Vec3[]{
                    source.point(ROUND_GRIP), new Vec3(10.0D, 1.8D, 4.0D), offered.point(ROUND_GRIP)})
                    : offered.point(ROUND_GRIP).m_165921_(seated.point(ROUND_GRIP), ease(time, 28.0F, SEATED));
            Vec3 angles = curve(time, new float[]{PICKUP, 22.0F, 28.0F}, new Vec3[]{
                    new Vec3(-90.0D, 0.0D, 0.0D), new Vec3(-35.0D, -55.0D, -5.0D),
                    new Vec3(0.0D, -95.0D, 0.0D)});
            roundQ = RocketCarryMotion.rotation((float) angles.f_82479_, (float) angles.f_82480_, (float) angles.f_82481_);
            Quaternionf target = q;
            // The spline angles blend toward the weapon rotation over 22–28. From 28 the round
            // copies q, so it stays locked to the weapon.
            roundQ.slerp(target, ease(time, 22.0F, 28.0F));
            if (time >= 28.0F) roundQ = new Quaternionf(target);
        }
        // Subtracting the rotated ROUND_GRIP puts the round's grip point exactly on grip.
        Round round = new Round(grip.m_82546_(RocketCarryMotion.rotate(roundQ, ROUND_GRIP)), roundQ);
        Vec3 palm = grip;
        // Before pickup the palm moves from the left grip at tick 3 to the source by 16. It then
        // rides the grip, and after SEATED backs off by up to (2, 2, 0.4) by tick 41.
        if (time < PICKUP) {
            palm = curve(time, new float[]{3.0F, 10.0F, PICKUP}, new Vec3[]{
                    weapon.point(RocketCarryMotion.LEFT_GRIP), new Vec3(9.2D, 6.8D, 2.0D), source.point(ROUND_GRIP)});
        }
        if (time > SEATED) palm = grip.m_82549_(new Vec3(2.0D, 2.0D, 0.4D).m_82490_(ease(time, SEATED, 41.0F)));
        Quaternionf hand = new Quaternionf(roundQ).rotateX(1.5707964F);
        // Weight and grasp both reach 0 by tick 46. carried covers [16, 37) and seated covers
        // everything from 37.
        float weight = ease(time, 0.0F, 11.0F) * (1.0F - ease(time, 40.0F, 46.0F));
        float grasp = ease(time, 12.0F, PICKUP) * (1.0F - ease(time, 42.0F, 46.0F));
        return new Pose(weapon, palm, hand, weight, round, time >= PICKUP && time < SEATED,
                time >= SEATED, grasp, work);
    }

    public static boolean sourceVisible(float tick) {
        // The source round shows until pickup and again after the cycle ends, and is hidden over
        // [16, 50).
        return tick < 0.0F || tick < PICKUP || tick >= DURATION;
    }

    /**
     * The palm sits 1.55 back from the base wrist along the hand. Palm, hand rotation and pole
     * then blend toward the reload pose by handWeight, while sight moves the pole between two
     * hints.
     */
    public static RocketCarryMotion.Arm arm(Pose motion, RocketCarryMotion.Arm base, Vec3 shoulder, float sight) {
        Vec3 palm = base.wrist().m_82546_(RocketCarryMotion.rotate(base.hand(), new Vec3(0.0D, 0.0D, 1.55D)));
        Quaternionf hand = new Quaternionf(base.hand()).slerp(motion.hand(), motion.handWeight());
        Vec3 pole = new Vec3(0.25D, 1.0D, 0.2D).m_165921_(new Vec3(-0.25D, 1.0D, -0.5D), ease(sight, 0.0F, 1.0F))
                .m_165921_(new Vec3(0.55D, 1.0D, 0.3D), motion.handWeight());
        palm = palm.m_165921_(motion.palm(), motion.handWeight());
        return relaxedArm(shoulder, palm, hand, pole, motion.work());
    }

    public static RocketCarryMotion.Arm supportArm(Pose motion, RocketCarryMotion.Arm base, Vec3 shoulder, float sight) {
        Vec3 palm = base.wrist().m_82546_(RocketCarryMotion.rotate(base.hand(), new Vec3(0.0D, 0.0D, 1.55D)));
        Vec3 pole = new Vec3(-0.85D, 1.0D, 0.2D).m_165921_(new Vec3(0.85D, 1.0D, -0.5D), ease(sight, 0.0F, 1.0F))
                .m_165921_(new Vec3(-0.5D, 0.7D, 1.4D), motion.work());
        // This arm keeps the base palm and hand rotation; only the pole shifts with sight and
        // work.
        return relaxedArm(shoulder, palm, base.hand(), pole, motion.work());
    }

    private static RocketCarryMotion.Arm relaxedArm(Vec3 shoulder, Vec3 palm, Quaternionf hand,
                                                    Vec3 pole, float work) {
        Vec3 delta = palm.m_82549_(RocketCarryMotion.rotate(hand, new Vec3(0.0D, 0.0D, 1.55D))).m_82546_(shoulder);
        double excess = delta.m_82553_() - 8.65D;
        // (e + √(e²+0.16))/2 is a smooth max(e, 0) of the excess over 8.65. e = −1 gives about
        // 0.04, 0 gives 0.2, and 1 gives about 1.04. Scaled by work, it moves the shoulder toward
        // the wrist.
        double lead = (excess + Math.sqrt(excess * excess + 0.16D)) * 0.5D * work;
        return RocketCarryMotion.solveArm(shoulder.m_82549_(delta.m_82541_().m_82490_(lead)), palm, hand, pole);
    }

    /**
     * Cubic Hermite spline over ascending times, with central-difference inner tangents and zero
     * end tangents; it clamps outside the range. At 19 on {16, 22, 28}, i is 0 and u is 0.5, which
     * gives 0.5·p0 + 0.5·p1 − 0.75·v1.
     */
    private static Vec3 curve(float time, float[] times, Vec3[] points) {
        if (time <= times[0]) return points[0];
        if (time >= times[times.length - 1]) return points[points.length - 1];
        int i = 0;
        while (time > times[i + 1]) i++;
        double dt = times[i + 1] - times[i];
        double u = (time - times[i]) / dt;
        double u2 = u * u;
        double u3 = u2 * u;
        Vec3 v0 = i == 0 ? Vec3.f_82478_
                : points[i + 1].m_82546_(points[i - 1]).m_82490_(1.0F / (times[i + 1] - times[i - 1]));
        Vec3 v1 = i + 1 == points.length - 1 ? Vec3.f_82478_
                : points[i + 2].m_82546_(points[i]).m_82490_(1.0F / (times[i + 2] - times[i]));
        return points[i].m_82490_(2.0D * u3 - 3.0D * u2 + 1.0D)
                .m_82549_(v0.m_82490_((u3 - 2.0D * u2 + u) * dt))
                .m_82549_(points[i + 1].m_82490_(-2.0D * u3 + 3.0D * u2))
                .m_82549_(v1.m_82490_((u3 - u2) * dt));
    }

    private RocketReloadMotion() {}
}
