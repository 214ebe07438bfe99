/*
 * Produces per-tick weapon frames for a two-variant hammer attack and for the hold that follows
 * it. First-person poses come from ten camera-space keyframes over 24 ticks. They are interpolated
 * per component with a monotone cubic, eased in from the hold pose the attack started from,
 * limited to what the shoulders can reach and shifted by a separate keyframed sideways travel.
 * Third-person poses come from HammerStrikePose. Variant 2 reads the B tables and every other
 * variant the A tables; each B table starts on A's last row and ends on A's first row, so
 * alternating swings meet without a jump.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.mechanic.HammerFlight;
import dev.mivaren.mechanic.HammerStrikePose;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class HammerAttackMotion {
    /**
     * Keyframe times in ticks; every table needs exactly one row per time, ten in all, and curve
     * clamps age into 0 to 24.
     */
    private static final float[] TIMES = { 0, 3, 6, 8, 9.5F, 11, 13, 16, 20, 24 };
    /**
     * Rows are x, y, z offsets running from x 5 to -5; holdTravel's -5 and +5 match the last rows
     * of A and B, so a hold starts where its swing ended.
     */
    private static final float[][] TRAVEL_A = { { 5, 0, 0 }, { 5.3F, -.1F, .25F }, { 6, -.2F, .5F }, { 6, -.2F, .5F },
            { 3, -.1F, .15F }, { -.5F, .1F, -.25F }, { -5.3F, .5F, 0 }, { -6, .8F, .45F }, { -5.5F, .25F, .15F }, { -5, 0, 0 } };
    private static final float[][] TRAVEL_B = { TRAVEL_A[9], { -5.8F,-.1F,.25F }, { -6.3F,-.2F,.5F }, { -6.3F,-.2F,.5F }, { -3.5F,-.05F,.15F }, { .5F,.1F,-.25F }, { 5.5F,.45F,0 }, { 6,.7F,.45F }, { 5.3F,.2F,.15F }, { 5,0,0 } };
    /**
     * Each row is a right-grip position (three numbers) followed by three angles that are handed
     * to HammerStrikePose.rotation.
     */
    private static final float[][] VIEW_A = { { .8F, 5.8F,-5.4F,48,45,90 }, { .8F,5.5F,-5.5F,50,44,90 }, { .8F,5.8F,-5.4F,48,45,85 },
            { .8F,5.8F,-5.4F,64,48,90 }, { -.5F,6.0F,-6.2F,80,64,90 }, { -2.8F,6.8F,-7.2F,95,96,90 }, { -5.0F,7.8F,-6.4F,105,142,90 },
            { -5.4F,8.3F,-5.8F,94,151,90 }, { -5.0F,7.7F,-5.8F,64,146,90 }, { -4.8F,7.4F,-5.8F,56,143,90 } };
    private static final float[][] VIEW_B = { VIEW_A[9], { -5.4F,7.0F,-5.9F,58,148,90 }, { -5.5F,6.3F,-6.4F,63,149,90 },
            { -5.5F,6.3F,-6.4F,69,148,90 }, { -4.8F,6.5F,-6.8F,82,134,90 }, { -3.0F,7.1F,-7.2F,92,89,90 },
            { .5F,7.0F,-5.5F,93,49,90 }, { .8F,6.2F,-5.2F,74,43,90 }, { .8F,5.9F,-5.4F,52,44,90 }, { .8F,5.8F,-5.4F,48,45,90 } };

    private HammerAttackMotion() {}

    public static Vec3 body(float age) { return HammerStrikePose.body(age); }
    public static Vec3 viewRoot(float age) { return viewRoot(age, 1); }

    /**
     * The product of two phases lifts the root in over ticks 0 to 6 and back out over 16 to 24,
     * scaling the fixed vector (1.8, -1.4, -0.8).
     */
    public static Vec3 viewRoot(float age, int variant) {
        float rise = HammerMotion.phase(age, 0, 6) * (1 - HammerMotion.phase(age, 16, 24));
        return new Vec3(1.8D * rise, -1.4D * rise, -0.8D * rise);
    }

    public static HammerMotion.Frame sample(float age, boolean firstPerson) {
        // Defaults to variant 1, entering from variant 0 at hold age 8.
        return sample(age, firstPerson, 1, 0, 8);
    }

    /**
     * First person uses the camera-space view pose plus travel and viewRoot; third person uses
     * HammerStrikePose.sample with zero travel and a zero view root. Both grip points are read
     * back from the built weapon, so they follow the travel offset.
     */
    public static HammerMotion.Frame sample(float age, boolean firstPerson, int variant, int entryVariant, int entryAge) {
        HammerFlight.Pose pose = firstPerson ? view(age, variant, entryVariant, entryAge)
                : HammerStrikePose.sample(age, variant, entryVariant, entryAge);
        Vec3 travel = firstPerson ? travel(age, variant, entryVariant, entryAge) : Vec3.f_82478_;
        HammerMotion.Weapon w = new HammerMotion.Weapon(pose.origin().m_82549_(travel), pose.rotation());
        return new HammerMotion.Frame(w, w.point(HammerMotion.RIGHT_GRIP), w.point(HammerMotion.LEFT_GRIP),
                1, 1, 1, 1, new HammerManifestation.State(46, 1, 0), firstPerson, age, false, travel, variant,
                HammerStrikePose.body(age, variant, entryVariant, entryAge), firstPerson ? viewRoot(age, variant) : Vec3.f_82478_);
    }

    /**
     * Hold frames carry age -1 and a zero view root, and the first-person pose is limited against
     * shoulders with no root offset.
     */
    public static HammerMotion.Frame hold(float age, boolean firstPerson, int variant) {
        HammerFlight.Pose pose = firstPerson ? reachableView(viewHold(age, variant), Vec3.f_82478_)
                : HammerStrikePose.hold(age, variant);
        Vec3 travel = firstPerson ? holdTravel(age, variant) : Vec3.f_82478_;
        HammerMotion.Weapon w = new HammerMotion.Weapon(pose.origin().m_82549_(travel), pose.rotation());
        return new HammerMotion.Frame(w, w.point(HammerMotion.RIGHT_GRIP), w.point(HammerMotion.LEFT_GRIP),
                1, 1, 1, 1, new HammerManifestation.State(46, 1, 0), firstPerson, -1, false, travel, variant,
                HammerStrikePose.holdBody(age, variant), Vec3.f_82478_);
    }

    /** Authored travel, with the entry offset fading out over the first six ticks. */
    private static Vec3 travel(float age, int variant, int entryVariant, int entryAge) {
        float[][] keys = variant == 2 ? TRAVEL_B : TRAVEL_A;
        // If phase(age, 0, 6) is 0 at age 0, keys[0] cancels out and the result equals
        // holdTravel(entryAge, entryVariant), so the swing starts where the previous hold stood;
        // once that phase reaches 1, only the authored curve remains.
        Vec3 current = new Vec3(curve(keys, 0, age), curve(keys, 1, age), curve(keys, 2, age));
        Vec3 first = new Vec3(keys[0][0], keys[0][1], keys[0][2]);
        return current.m_82549_(holdTravel(entryAge + age, entryVariant).m_82546_(first)
                .m_82490_(1 - HammerMotion.phase(age, 0, 6)));
    }

    private static Vec3 holdTravel(float age, int variant) {
        // Variant 2 starts at x 5, every other nonzero variant at -5, scaled by 1 minus phase(age,
        // 0, 8).
        if (variant == 0) return Vec3.f_82478_;
        return new Vec3(variant == 2 ? 5 : -5, 0, 0).m_82490_(1 - HammerMotion.phase(age, 0, 8));
    }

    /**
     * Eases from the hold pose at entryAge + age toward the authored curve over six ticks, with
     * the authored first frame as reference, then limits the result to the shoulders as moved by
     * viewRoot. An entry from variant 0 hands raw and limited to blend with phase(age, 0, 2);
     * other entries use the limited pose directly.
     */
    private static HammerFlight.Pose view(float age, int variant, int entryVariant, int entryAge) {
        HammerFlight.Pose raw = HammerStrikePose.enter(viewAuthored(age, variant),
                viewAuthored(0, variant), viewHold(entryAge + age, entryVariant), HammerMotion.phase(age, 0, 6));
        HammerFlight.Pose limited = reachableView(raw, viewRoot(age, variant));
        return entryVariant == 0 ? HammerStrikePose.blend(raw, limited, HammerMotion.phase(age, 0, 2)) : limited;
    }

    private static HammerFlight.Pose reachableView(HammerFlight.Pose pose, Vec3 root) {
        // The root offset is added to shoulder(false) as it is and to shoulder(true) with its
        // first component negated, so the two shoulder points move mirrored.
        return HammerStrikePose.reachable(pose, HammerFirstPersonMotion.shoulder(false).m_82549_(root),
                HammerFirstPersonMotion.shoulder(true).m_82520_(-root.f_82479_, root.f_82480_, root.f_82481_), 48);
    }

    /**
     * Rest is the ready weapon pose; nonzero variants blend from the last authored view key at age
     * 24, using phase(age, 0, 8).
     */
    private static HammerFlight.Pose viewHold(float age, int variant) {
        HammerMotion.Weapon w = HammerMotion.ready(true);
        HammerFlight.Pose rest = new HammerFlight.Pose(w.origin(), w.rotation());
        if (variant == 0) return rest;
        return HammerStrikePose.blend(viewAuthored(24, variant), rest, HammerMotion.phase(age, 0, 8));
    }

    /** Authored camera-space attack pose. */
    private static HammerFlight.Pose viewAuthored(float age, int variant) {
        // The origin is placed so that RIGHT_GRIP, scaled by 0.9 and rotated by q, lands on the
        // authored position.
        float[][] keys = variant == 2 ? VIEW_B : VIEW_A;
        Vec3 right = new Vec3(curve(keys, 0, age), curve(keys, 1, age), curve(keys, 2, age));
        Quaternionf q = HammerStrikePose.rotation(curve(keys, 3, age), curve(keys, 4, age), curve(keys, 5, age));
        return new HammerFlight.Pose(right.m_82546_(HammerMotion.rotate(q,
                HammerMotion.RIGHT_GRIP.m_82490_(0.8999999761581421))), q);
    }

    /** Monotone cubic tangent; flat at the ends and at local extrema. */
    private static float tangent(float[][] p, int axis, int i) {
        if (i == 0 || i == TIMES.length - 1) return 0;
        float h0 = TIMES[i] - TIMES[i - 1], h1 = TIMES[i + 1] - TIMES[i];
        float a = (p[i][axis] - p[i - 1][axis]) / h0, b = (p[i + 1][axis] - p[i][axis]) / h1;
        // Opposite or zero secant slopes mark a peak, a valley or a flat run, such as the equal
        // rows at ticks 6 and 8, so the slope is set to zero and the curve cannot overshoot there.
        if (a * b <= 0) return 0;
        float w0 = 2 * h1 + h0, w1 = h1 + 2 * h0;
        // For TRAVEL_A x at i 1, h0 = h1 = 3, a = 0.1, b ≈ 0.233 and w0 = w1 = 9, giving 18 / (90
        // + 38.57) ≈ 0.14, which lies between the two secants.
        return (w0 + w1) / (w0 / a + w1 / b);
    }

    private static float curve(float[][] p, int axis, float age) {
        age = MathCompat.clamp(age, 0.0F, 24.0F);
        int i = 0;
        while (i < TIMES.length - 2 && age > TIMES[i + 1]) i++;
        return HammerMotion.hermite(p[i][axis], p[i + 1][axis], tangent(p, axis, i), tangent(p, axis, i + 1),
                TIMES[i + 1] - TIMES[i], age - TIMES[i]);
    }
}
