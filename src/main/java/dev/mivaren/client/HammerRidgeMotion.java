/*
 * Gives the ridge attack's per-tick pose over 36 ticks. In third person it wraps the world pose
 * from HammerRidgePose. In first person it interpolates keyed right-hand positions and weapon
 * angles, adds a crouch-and-press view root and a quarter turn about the weapon's axis, then
 * rebuilds the weapon around the right grip. Keys up to the recovery key use cubic Hermite
 * segments with shape-preserving tangents. After it, one quintic continues the incoming velocity
 * and acceleration and comes to rest on the last key.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.mechanic.HammerFlight;
import dev.mivaren.mechanic.HammerRidgePose;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Ridge attack motion: a world pose in third person, keyed curves in first person. */
public final class HammerRidgeMotion {
    /** Key after which the curves follow the quintic recovery. */
    private static final int RECOVER_KEY = 13;

    /**
     * Key times in ticks; VIEW has one row per key, and its first and last rows are equal, so the
     * swing ends where it began.
     */
    private static final float[] TIMES = {
            0, 4, 8.5F, 9.5F, 10.5F, 11.5F, 12.5F, 13, 14,
            15, 16.5F, 18, 19, 23, 27, 32, 36
    };
    /** Right-hand x, y, z, then weapon roll and pitch in degrees. */
    private static final float[][] VIEW = {
            {-3.5F, 7.8F, -6.2F, -56, 0}, {-3.3F, 7.1F, -5.0F, -43, -5},
            {-2.6F, 7.7F, -3.8F, -32, -20}, {-2.4F, 7.8F, -4.0F, -30, -17},
            {-2.2F, 9.0F, -5.0F, -21, 4}, {-1.6F, 10.8F, -5.9F, -7, 55},
            {-1.4F, 13.6F, -5.3F, 14, 100}, {-1.5F, 14.0F, -4.8F, 14, 114},
            {-1.5F, 14.1F, -4.7F, 14, 116}, {-1.5F, 14.08F, -4.72F, 14, 115.5F},
            {-1.65F, 15.0F, -5.75F, 16, 108}, {-1.6F, 15.7F, -6.6F, 18, 104},
            {-1.6F, 15.65F, -6.65F, 17, 103}, {-1.6F, 13.15F, -7.1F, 0, 90},
            {-1.9F, 12.45F, -7.1F, -15, 75}, {-3.3F, 9.2F, -6.5F, -51, 18},
            {-3.5F, 7.8F, -6.2F, -56, 0}
    };

    public static Vec3 body(float age) {
        // Body angles come straight from the shared world pose, so both views use the same ones.
        return HammerRidgePose.body(age);
    }

    /** First-person root offset: a crouch during the wind-up, then a forward press. */
    public static Vec3 viewRoot(float age) {
        float crouch = HammerMotion.pulse(age, 0.0F, 8.5F, 13.0F);
        float stride = HammerMotion.pulse(age, 15.0F, 18.0F, 36.0F);
        // At age 8.5 the crouch is full, giving (-0.6, -5.5, 0); the forward press peaks at age 18
        // with z = -1.25.
        return new Vec3(-0.6 * crouch, -5.5 * crouch, -1.25 * stride);
    }

    public static HammerMotion.Frame sample(float age, boolean firstPerson) {
        // Ages outside the swing are clamped, so the first and last poses hold.
        float time = MathCompat.clamp(age, 0.0F, 36.0F);
        if (!firstPerson) {
            HammerFlight.Pose pose = HammerRidgePose.sample(time);
            HammerMotion.Weapon weapon = new HammerMotion.Weapon(pose.origin(), pose.rotation());
            return new HammerMotion.Frame(weapon, weapon.point(HammerMotion.RIGHT_GRIP),
                    weapon.point(HammerMotion.LEFT_GRIP), 1, 1, 1, 1,
                    new HammerManifestation.State(46.0F, 1, 0), false, time, true);
        }
        float[][] knots = VIEW;
        // The curves are keyed relative to the view root, so the crouch and press move the hand
        // with the body.
        Vec3 rightHand = vector(knots, time).m_82549_(viewRoot(time));
        HammerMotion.Weapon weapon = HammerMotion.atRight(rightHand,
                curve(knots, 3, time), curve(knots, 4, time));
        // Quarter turn about the weapon's axis while the swing is under way,
        // keeping the right grip in place.
        float quarterTurn = HammerMotion.phase(time, 0.0F, 10.0F)
                * (1.0F - HammerMotion.phase(time, 19.0F, 36.0F));
        // The turn weight eases to 1 by tick 10 and back to 0 from 19 to 36; at tick 10 the turn
        // is a full 90 degrees.
        Quaternionf rotation = new Quaternionf(weapon.rotation()).rotateY(1.5707964F * quarterTurn);
        // The origin is recomputed after the turn so the right grip stays on rightHand.
        weapon = new HammerMotion.Weapon(rightHand.m_82546_(
                HammerMotion.rotate(rotation, HammerMotion.RIGHT_GRIP.m_82490_(HammerMotion.WEAPON_SCALE))), rotation);
        return new HammerMotion.Frame(weapon, weapon.point(HammerMotion.RIGHT_GRIP),
                weapon.point(HammerMotion.LEFT_GRIP), 1, 1, 1, 1,
                new HammerManifestation.State(46.0F, 1, 0), firstPerson, time, true);
    }

    private static Vec3 vector(float[][] values, float age) {
        return new Vec3(curve(values, 0, age), curve(values, 1, age), curve(values, 2, age));
    }

    private static float tangent(float[][] values, int axis, int index) {
        // End keys get zero slope, so the curve starts and stops at rest.
        if (index == 0 || index == TIMES.length - 1) {
            return 0.0F;
        }
        float leftSpan = TIMES[index] - TIMES[index - 1];
        float rightSpan = TIMES[index + 1] - TIMES[index];
        float leftSlope = (values[index][axis] - values[index - 1][axis]) / leftSpan;
        float rightSlope = (values[index + 1][axis] - values[index][axis]) / rightSpan;
        // A sign change or a flat side marks a local extreme, so the slope is zeroed to avoid
        // overshooting the key.
        if (leftSlope * rightSlope <= 0) {
            return 0.0F;
        }
        float leftWeight = 2.0F * rightSpan + leftSpan;
        float rightWeight = rightSpan + 2.0F * leftSpan;
        // Span-weighted harmonic mean of the two slopes; for key 1 on x the slopes are 0.05 and
        // about 0.156, the weights are 13 and 12.5, and the tangent comes to about 0.075.
        return (leftWeight + rightWeight) / (leftWeight / leftSlope + rightWeight / rightSlope);
    }

    private static float curve(float[][] values, int axis, float age) {
        float time = MathCompat.clamp(age, 0.0F, 36.0F);
        // Past key time 23 the recovery quintic is used instead of the keyed segments.
        if (time > TIMES[RECOVER_KEY]) {
            return recover(values, axis, time);
        }
        int segment = 0;
        // Linear scan for the segment holding time; time never exceeds 23 here, so the scan stops
        // by segment 12.
        while (segment < TIMES.length - 2 && time > TIMES[segment + 1]) {
            segment++;
        }
        return HammerMotion.hermite(values[segment][axis], values[segment + 1][axis],
                tangent(values, axis, segment), tangent(values, axis, segment + 1),
                TIMES[segment + 1] - TIMES[segment], time - TIMES[segment]);
    }

    /**
     * Recovery from the recovery key to the last key, continuing the
     * incoming curve's velocity and acceleration.
     */
    private static float recover(float[][] values, int axis, float age) {
        int key = RECOVER_KEY;
        double h = TIMES[key] - TIMES[key - 1];
        double duration = 36.0F - TIMES[key];
        double p0 = values[key][axis];
        double p1 = values[values.length - 1][axis];
        double v0 = tangent(values, axis, key);
        double previous = tangent(values, axis, key - 1);
        // a0 is the second derivative at the end of the Hermite segment from key 12 to key 13, so
        // acceleration is continuous at tick 23.
        double a0 = 6.0 * (values[key - 1][axis] - p0) / (h * h) + (2.0 * previous + 4.0 * v0) / h;
        double t = (age - TIMES[key]) / duration;
        // The quintic runs over the 13 ticks from 23 to 36.
        return (float) quintic(p0, p1, v0, a0, duration, t);
    }

    /** Quintic from p0 to p1 with given start velocity and acceleration, at rest at the end. */
    private static double quintic(double p0, double p1, double v0, double a0, double duration, double t) {
        // The first three coefficients match p0, v0 and a0 at t = 0; the last three are chosen so
        // that at t = 1 the value is p1 with zero velocity and acceleration.
        double c1 = v0 * duration;
        double c2 = 0.5 * a0 * duration * duration;
        double delta = p1 - p0;
        double c3 = 10.0 * delta - 6.0 * c1 - 3.0 * c2;
        double c4 = -15.0 * delta + 8.0 * c1 + 3.0 * c2;
        double c5 = 6.0 * delta - 3.0 * c1 - c2;
        return p0 + t * (c1 + t * (c2 + t * (c3 + t * (c4 + t * c5))));
    }

    /**
     * Only static members are used; the class is not instantiated.
     */
    private HammerRidgeMotion() {
    }
}
