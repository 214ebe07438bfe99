/*
 * Produces one pose Frame for the two ordinary punches by interpolating a fixed keyframe table
 * over the action's progress. sample() picks HOOK for PUNCH_LEFT and OVERHAND for PUNCH_RIGHT,
 * maps progress onto that table's tick range, and evaluates every scalar track separately through
 * curve(), which takes its tangents from slope(). worldArm and viewArm map the action to arm
 * indices 0 and 1, always opposite each other.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.mechanic.TitanCombat;

import java.util.function.ToDoubleFunction;

import net.minecraft.util.Mth;

/**
 * Keyframed arm motion for the two ordinary punches, with separate joint
 * tracks for the world (third-person) arm and the first-person view arm.
 */
final class TitanPunchMotion {
    /**
     * Four rotation values for one arm, including its elbow bend.
     */
    record Joint(float pitch, float yaw, float roll, float elbow) {}
    /** {@code load}, {@code drive} and {@code recoil}: wind-up, strike and
     *  recoil weights over the course of the punch. */
    record Frame(float weight, float pitch, float yaw, float forward,
                 Joint world, Joint view, float load, float drive, float recoil) {}
    /**
     * One keyframe at a tick. Ticks must rise strictly through a table, because curve() searches
     * segments in order and divides by their spans.
     */
    private record Key(float tick, float pitch, float yaw, float forward,
                       Joint world, Joint view, float load, float drive,
                       float recoil) {}

    private static Joint joint(float pitch, float yaw, float roll, float elbow) {
        return new Joint(pitch, yaw, roll, elbow);
    }

    /**
     * Seven keys over 16 ticks. The first and last keys are identical, so the arm ends where it
     * started. OVERHAND follows the same layout over 19 ticks.
     */
    private static final Key[] HOOK = {
            new Key(0.0F, 0.000F, 0.000F,0.000F,joint(-0.420F,-0.180F,-0.100F,-0.720F),joint(-1.160F,0.055F,0.115F,-0.020F), 0.00F, 0.00F,0.00F),
            new Key(2.5F,-0.012F,-0.100F,-0.080F,joint(-0.650F,-0.540F,-0.150F,-1.040F),joint(-1.050F,0.340F,0.090F,-0.400F), 0.52F, 0.00F,0.00F),
            new Key(5.2F,-0.025F,-0.230F,-0.200F,joint(-0.840F,-0.780F,-0.160F,-1.160F),joint(-1.120F,0.580F,0.060F,-0.580F), 1.00F, 0.00F,0.00F),
            new Key(8.0F, 0.055F, 0.290F, 0.320F,joint(-1.040F, 0.270F,-0.035F,-0.660F),joint(-1.490F,-0.60F,0.030F,-0.340F), 0.06F, 0.76F,0.00F),
            new Key(9.5F, 0.065F, 0.380F, 0.380F,joint(-1.050F, 0.490F, 0.015F,-0.700F),joint(-1.520F,-0.76F,0.020F,-0.390F), 0.00F, 1.00F,0.55F),
            new Key(11.5F,0.025F, 0.200F, 0.120F,joint(-0.780F, 0.140F,-0.100F,-0.990F),joint(-1.200F,-0.150F,0.070F,-0.450F), 0.00F, 0.28F,1.00F),
            new Key(16.0F,0.000F, 0.000F, 0.000F,joint(-0.420F,-0.180F,-0.100F,-0.720F),joint(-1.160F,0.055F,0.115F,-0.020F), 0.00F, 0.00F,0.00F)};

    private static final Key[] OVERHAND = {
            new Key(0.0F, 0.000F, 0.000F, 0.000F,joint(-0.420F, 0.120F, 0.100F,-0.720F),joint(-1.160F,-0.055F,-0.115F,-0.020F), 0.00F, 0.00F,0.00F),
            new Key(3.0F,-0.025F, 0.070F,-0.100F,joint(-1.220F, 0.200F, 0.180F,-0.920F),joint(-1.620F,-0.170F,-0.100F,-0.360F), 0.42F, 0.00F,0.00F),
            new Key(7.4F,-0.065F, 0.160F,-0.280F,joint(-1.770F, 0.270F, 0.200F,-0.950F),joint(-2.060F,-0.240F,-0.120F,-0.460F), 1.00F, 0.00F,0.00F),
            new Key(11.0F,0.130F,-0.120F, 0.500F,joint(-1.060F,-0.140F, 0.070F,-0.430F),joint(-1.480F, 0.180F,-0.040F,-0.140F), 0.05F, 0.76F,0.00F),
            new Key(12.0F,0.160F,-0.150F, 0.570F,joint(-0.970F,-0.180F, 0.060F,-0.400F),joint(-1.360F, 0.220F,-0.040F,-0.130F), 0.00F, 1.00F,0.60F),
            new Key(14.5F,0.070F,-0.080F, 0.220F,joint(-0.810F,-0.020F, 0.120F,-0.800F),joint(-1.250F, 0.040F,-0.080F,-0.280F), 0.00F, 0.30F,1.00F),
            new Key(19.0F,0.000F, 0.000F, 0.000F,joint(-0.420F, 0.120F, 0.100F,-0.720F),joint(-1.160F,-0.055F,-0.115F,-0.020F), 0.00F, 0.00F,0.00F)};

    private TitanPunchMotion() {}
    static boolean applies(TitanCombat.Action action) {
        return action==TitanCombat.Action.PUNCH_LEFT || action==TitanCombat.Action.PUNCH_RIGHT;
    }
    /**
     * PUNCH_LEFT maps to world arm 1, and every other action to 0. viewArm is always the other
     * index.
     */
    static int worldArm(TitanCombat.Action action) { return action==TitanCombat.Action.PUNCH_LEFT?1:0; }
    static int viewArm(TitanCombat.Action action) { return 1-worldArm(action); }
    static Frame sample(TitanCombat.Action action, float progress) {
        // sample() accepts only the two punch actions and throws for any other action.
        if(!applies(action)) throw new IllegalArgumentException("Not a first/second punch: "+action);
        Key[] keys = action==TitanCombat.Action.PUNCH_LEFT ? HOOK : OVERHAND;
        float end = keys[keys.length-1].tick;
        // Progress is mapped onto the table's tick range; for example, progress 0.5 on HOOK gives
        // t = 8.0, which is exactly the strike key.
        float t = Mth.m_14036_(progress,0,1)*end;
        // The weight ramps in over 0 to keys[1].tick and ramps out over keys[5].tick to the end.
        // On HOOK these are 0 to 2.5 and 11.5 to 16, so the full pose holds in between.
        float w = TitanGripMotion.ramp(t,0,keys[1].tick)
                * (1-TitanGripMotion.ramp(t,keys[5].tick,end));
        return new Frame(w,
                curve(keys,t,k->k.pitch), curve(keys,t,k->k.yaw), curve(keys,t,k->k.forward),
                new Joint(curve(keys,t,k->k.world.pitch),curve(keys,t,k->k.world.yaw),
                        curve(keys,t,k->k.world.roll),curve(keys,t,k->k.world.elbow)),
                new Joint(curve(keys,t,k->k.view.pitch),curve(keys,t,k->k.view.yaw),
                        curve(keys,t,k->k.view.roll),curve(keys,t,k->k.view.elbow)),
                curve(keys,t,k->k.load),curve(keys,t,k->k.drive),curve(keys,t,k->k.recoil));
    }

    /** Cubic Hermite interpolation of one key value at tick {@code t}. */
    private static float curve(Key[] keys,float t,ToDoubleFunction<Key> value) {
        // The search stops at keys.length - 2, so i + 1 always indexes a key and a t past the last
        // tick stays on the final segment. For t = 8.0 on HOOK it stops at i = 2, giving u = 1 and
        // key 3's exact value.
        int i = 0; while(i<keys.length-2 && t>keys[i+1].tick) ++i;
        double span = keys[i+1].tick-keys[i].tick;
        // u is clamped to 0..1. The tangents are multiplied by span because the Hermite basis uses
        // a unit parameter, while slope() returns change per tick.
        double u = MathCompat.clamp((t-keys[i].tick)/span,0,1), a=value.applyAsDouble(keys[i]), b=value.applyAsDouble(keys[i+1]);
        double u2=u*u, u3=u2*u;
        return (float)((2*u3-3*u2+1)*a+(u3-2*u2+u)*span*slope(keys,i,value)
                +(-2*u3+3*u2)*b+(u3-u2)*span*slope(keys,i+1,value));
    }
    /** Shape-preserving tangent at key {@code i}: flat at the ends and at local extrema. */
    private static double slope(Key[] keys,int i,ToDoubleFunction<Key> value) {
        // End keys get flat tangents, so motion starts and ends at rest.
        if(i==0||i==keys.length-1) return 0;
        double before=keys[i].tick-keys[i-1].tick, after=keys[i+1].tick-keys[i].tick;
        double a=(value.applyAsDouble(keys[i])-value.applyAsDouble(keys[i-1]))/before;
        double b=(value.applyAsDouble(keys[i+1])-value.applyAsDouble(keys[i]))/after;
        // A sign change or a flat neighbour gives zero slope, so the curve cannot overshoot past a
        // key that is a peak or a valley.
        if(a*b<=0) return 0;
        // A weighted harmonic mean of the two neighbouring slopes. With equal spans of 1 and
        // slopes 1 and 3, the weights are 3 and 3, giving 6 / (3 + 1) = 1.5, which lies between
        // the two.
        double wa=2*after+before, wb=after+2*before;
        return (wa+wb)/(wa/a+wb/b);
    }
}
