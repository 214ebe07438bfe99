/*
 * Supplies hand positions, weights and body offsets for grab, throw and slam actions as pure
 * functions of progress. sample picks a curve by action and falls back to the hold pose or NONE.
 * The Frame record's copy helpers let TitanGripAnimation replace the hand or the weight while
 * keeping the other terms.
 */
package dev.mivaren.client;

import dev.mivaren.mechanic.TitanCombat;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Authored hand path for picking up, lifting, carrying, throwing, and slamming. */
final class TitanGripMotion {
    static final Vec3 HOLD = new Vec3(0.80, 1.42, 0.62);
    /** Progress points where the grab, throw and slam make contact or release. */
    static final float GRAB_CONTACT = 0.54545456F;
    static final float THROW_RELEASE = 0.5F;
    static final float SLAM_CONTACT = 0.625F;

    static final Frame NONE = new Frame(0.0F, HOLD, 0.0F, 0.0F, 0.0F, 0.0F);

    private TitanGripMotion() { }

    static boolean action(final TitanCombat.Action action) {
        return action == TitanCombat.Action.GRAB || action == TitanCombat.Action.THROW
                || action == TitanCombat.Action.SLAM;
    }

    static float smooth(final float value) {
        float p = Mth.m_14036_(value, 0.0F, 1.0F);
        return p * p * (3.0F - 2.0F * p);
    }

    /**
     * Smoothstep of p normalised to from..to; values before from give 0 and values after to give
     * 1.
     */
    static float ramp(final float p, final float from, final float to) {
        return smooth((p - from) / (to - from));
    }

    /** x points to the right. */
    static Frame sample(final TitanCombat.Action action, final float progress, final boolean holding) {
        float p = Mth.m_14036_(progress, 0.0F, 1.0F);
        if (action == TitanCombat.Action.GRAB) {
            // The weight rises until grab contact; a grab that ends without a hold fades back out
            // by progress 1.
            float weight = ramp(p, 0.0F, GRAB_CONTACT);
            if (!holding) weight *= 1.0F - ramp(p, GRAB_CONTACT, 1.0F);
            return new Frame(weight, HOLD, 0.0F, 0.0F, 0.0F, 0.0F);
        }
        if (action == TitanCombat.Action.THROW) {
            // Three phases: wind-up to 0.34, drive to the release at 0.5, and follow-through to
            // 0.70.
            float load = ramp(p, 0.00F, 0.34F);
            float drive = ramp(p, 0.34F, THROW_RELEASE);
            float follow = ramp(p, THROW_RELEASE, 0.70F);
            // At full load and drive with no follow-through, the hand sits at (0.52, 1.63, 1.16).
            Vec3 hand = new Vec3(0.80 - 0.28 * drive - 0.04 * follow,
                    1.42 + 0.16 * load + 0.05 * drive - 0.08 * follow,
                    0.62 - 0.18 * load + 0.72 * drive + 0.07 * follow);
            // The weight fades from progress 0.64 to 1; lean, twist, drop and knee follow load and
            // drive.
            return new Frame(1.0F - ramp(p, 0.64F, 1.0F), hand,
                    -0.035F * load + 0.13F * drive,
                    -0.10F * load + 0.08F * drive,
                    0.45F * drive, 0.06F * drive);
        }
        if (action == TitanCombat.Action.SLAM) {
            float load = ramp(p, 0.00F, 0.35F);
            float drive = ramp(p, 0.35F, SLAM_CONTACT);
            Vec3 hand = new Vec3(0.80 - 0.20 * drive,
                    Mth.m_14139_(drive, 1.42 + 0.95 * load, 0.99),
                    0.62 + 0.53 * drive);
            // The slam weight fades from progress 0.69, and drop reaches 2.6 at full drive.
            return new Frame(1.0F - ramp(p, 0.69F, 1.0F), hand,
                    0.35F * drive, 0.0F, 2.6F * drive, 0.30F * drive);
        }
        // Outside these actions, a held target keeps full weight at the hold point; otherwise the
        // result is NONE with weight 0.
        return holding ? new Frame(1.0F, HOLD, 0.0F, 0.0F, 0.0F, 0.0F) : NONE;
    }

    record Frame(float weight, Vec3 hand, float lean, float twist, float drop,
                 float knee) {
        /**
         * Returns a copy with only the hand replaced.
         */
        Frame hand(final Vec3 value) {
            return new Frame(weight, value, lean, twist, drop, knee);
        }

        Frame weight(final float value) {
            return new Frame(value, hand, lean, twist, drop, knee);
        }
    }
}
