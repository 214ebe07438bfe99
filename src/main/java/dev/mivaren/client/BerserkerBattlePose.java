/*
 * Mixes the scripted berserker motion into the walking gait in three places: a weight for the
 * upper body, a corrected root offset and braced leg targets. upperGait and root supply blend
 * factors, and leg moves each hip and foot by the motion's displacement before solving the leg
 * again with BerserkerGait.solve.
 */
package dev.mivaren.client;

import dev.mivaren.mechanic.BerserkerMotion;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Blends the berserker motion with the walking gait: upper-body weight, root offset and braced leg IK. */
public final class BerserkerBattlePose {
    private BerserkerBattlePose() {}
    public record State(int phase, float time, int source, float supported, float still, float facing, float crouch,
            Vec3 footCorrection) {
        /**
         * The idle state has phase 0, source 2, stillness 1 and no foot correction.
         */
        public static final State NONE = new State(0, 0, 2, 0, 1, 0, 0, Vec3.f_82478_);
    }

    /**
     * Phase 2 is full weight for source 2 and otherwise ramps in over 6 ticks; phase 1 ramps in
     * from time 12 to 20, for example smooth(0.5) at time 16; attack phases and phase 6 fade the
     * entry weight out.
     */
    public static float upperGait(int phase, float time, int source, float entry) {
        return phase == 2 ? (source & 7) == 2 ? 1.0F : BerserkerMotion.smooth(time / 6.0F)
                : phase == 1 ? BerserkerMotion.smooth((time - 12.0F) / 8.0F)
                : BerserkerMotion.attack(phase)
                ? entry * (1.0F - BerserkerMotion.smooth(time / BerserkerMotion.activeStart(phase, source)))
                : phase == 6 ? entry * (1.0F - BerserkerMotion.smooth(time / 8.0F)) : 0.0F;
    }

    public static Vec3 root(BerserkerGait.Frame raw, float legWeight, float move, float supported, int phase, float time,
            int source) {
        // Cancels the vertical pelvis travel in proportion to movement (scaled by 1/0.65) and to
        // support.
        double cancel = BerserkerMotion.pelvis(phase, time, source).f_82480_ * BerserkerMotion.smooth(move / 0.65F)
                * supported;
        return raw.root().m_82490_(BerserkerMotion.smooth(legWeight)).m_82520_(0, -cancel, 0);
    }

    public static BerserkerGait.Leg leg(BerserkerGait.Leg ordinary, boolean left, State s) {
        float brace = BerserkerMotion.brace(s.phase(), s.time(), s.source());
        // With no brace the ordinary gait leg is returned untouched.
        if (brace == 0) return ordinary;
        Quaternionf facing = new Quaternionf().rotationY(s.facing());
        // Same hip offset as the leg pivots in BerserkerArmorModel layers.
        Vec3 localHip = new Vec3(left ? 1.9 : -1.9, 12, 0);
        Vec3 baseline = BerserkerMotion.rotate(new Quaternionf().rotationX(s.crouch()), localHip);
        Vec3 full = BerserkerMotion.bodyPoint(localHip, s.phase(), s.time(), s.source(), s.crouch()).m_82546_(baseline);
        Vec3 travel = BerserkerMotion.pelvis(s.phase(), s.time(), s.source());
        // Stillness blends between pure pelvis travel at 0 and the full body-point motion at 1,
        // turned by the facing angle.
        Vec3 delta = BerserkerMotion.rotate(facing,
                travel.m_82549_(full.m_82546_(travel).m_82490_(s.still())));
        Vec3 hip = ordinary.hip().m_82549_(delta);
        float spread = brace * s.still() * s.supported();
        // Only the left foot lifts, by 0.2 times sin squared of pi times brace, peaking at brace
        // 0.5 and zero at 0 and 1.
        double lift = left ? 0.2 * Math.pow(Math.sin(Math.PI * brace), 2) * s.still() * s.supported() : 0;
        // The foot follows delta only as far as it is unsupported, so at supported 1 it stays
        // planted while the left foot is pushed back by the spread.
        Vec3 foot = ordinary.ankle().m_82549_(delta.m_82490_(1 - s.supported())).m_82549_(s.footCorrection())
                .m_82549_(BerserkerMotion.rotate(facing,
                new Vec3(left ? 0.12 : 0, 0, left ? -0.65 : 0).m_82490_(spread))).m_82520_(0, -lift, 0);
        return BerserkerGait.solve(hip, foot, BerserkerGait.bootPitch(ordinary));
    }
}
