/*
 * Computes right-arm, torso and shoulder rotations for a humanoid model wearing the full brawler
 * set, driven by the phase and phase tick count in ClientBrawlerState. arms turns the remaining
 * ticks and partial tick into progress from 0 to 1, then writes pitch, yaw and roll into
 * f_102811_. Phase 4 also plays the keyframed throw tables through sample and moves the torso and
 * shoulder pivots. Phase 0 leaves the model untouched, and phases without an animation hold a
 * fixed pose. BrawlerVisuals calls sip so the first-person hand follows the same drink curve.
 */
package dev.mivaren.client;

import dev.mivaren.mechanic.BrawlerBottleKinematics;
import dev.mivaren.mechanic.BrawlerCombat;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public final class BrawlerPose {
    // Right arm rotation used when no animated phase applies.
    private static final float HOLD_X = -0.98F;
    private static final float HOLD_Y = -0.12F;
    private static final float HOLD_Z = -0.18F;
    // Throw keyframe times in seconds, with the matching arm, torso and shoulder values below.
    private static final float[] THROW_TIMES = {
            0.0F, 0.05F, 0.15F, 0.25F, 0.35F, 0.55F};
    private static final float[] ARM_X = {
            HOLD_X, -1.03F, -1.30F, -1.60F, -1.78F, -0.20F};
    private static final float[] ARM_Y = {
            HOLD_Y, -0.13F, -0.22F, -0.18F, -0.04F, 0.02F};
    private static final float[] ARM_Z = {
            HOLD_Z, -0.10F, 0.25F, 0.30F, 0.08F, 0.02F};
    private static final float[] TORSO_YAW = {
            0.0F, 0.07F, 0.17F, 0.0F, -0.035F, 0.0F};
    private static final float[] SHOULDER_Y = {
            0.0F, -0.08F, -0.24F, -0.38F, 0.35F, 0.0F};
    private static final float[] SHOULDER_Z = {
            0.0F, 0.15F, 0.35F, -0.30F, -0.80F, 0.0F};

    private BrawlerPose() {}

    public static float sip(int id, float partial) {
        if (ClientBrawlerState.phase(id) != 2) return 0.0F;
        // phaseTicks counts down, so progress rises from 0 to 1 across the 10-tick phase; for
        // example, 5 ticks left at partial 0 gives 0.5.
        float progress = Mth.m_14036_(1.0F - (ClientBrawlerState.phaseTicks(id) - partial)
                / 10.0F, 0.0F, 1.0F);
        // Rises over the first 34% of progress, stays 1 until 58%, then falls over the last 42%;
        // at progress 0.5 the two eases give 1 and 0, so sip is 1.
        return ease(progress / 0.34F) * (1.0F - ease((progress - 0.58F) / 0.42F));
    }

    public static void arms(HumanoidModel<?> model, LivingEntity entity, float partial) {
        if (!BrawlerCombat.hasFullSet(entity)) return;
        int playerId = entity.m_19879_();
        int phase = ClientBrawlerState.phase(playerId);
        if (phase == 0) return;
        // Phase lengths in ticks. Phase 1 reads a per-player draw duration; the default is only
        // used by phases whose pose ignores progress.
        float duration = switch (phase) {
            case 1 -> ClientBrawlerState.drawDuration(playerId);
            case 2 -> 10.0F;
            case 4 -> 13.0F;
            default -> 1.0F;
        };
        float progress = phase == 3
                ? 1.0F
                : Mth.m_14036_(1.0F - (ClientBrawlerState.phaseTicks(playerId) - partial) / duration, 0.0F, 1.0F);
        float pitch;
        float yaw;
        float roll;

        if (phase == 1) {
            float eased = ease(progress);
            pitch = Mth.m_14179_(eased, -0.2F, -0.58F);
            yaw = Mth.m_14179_(eased, 0.0F, -0.28F);
            roll = Mth.m_14179_(eased, 0.02F, -0.68F);
        } else if (phase == 2) {
            // Same lift and carry windows as sip, so the third-person arm and the first-person
            // hand peak together.
            float lift = ease(progress / 0.34F);
            float carry = ease((progress - 0.58F) / 0.42F);
            float raisedPitch = Mth.m_14179_(lift, -0.58F, -1.65F);
            float raisedRoll = Mth.m_14179_(lift, -0.68F, 0.55F);
            // Blends from the raised pose back to HOLD values as carry goes from 0 to 1, so the
            // drink ends on the idle pose.
            pitch = Mth.m_14179_(carry, raisedPitch, HOLD_X);
            yaw = Mth.m_14179_(carry, Mth.m_14179_(lift, -0.28F, -0.25F), HOLD_Y);
            roll = Mth.m_14179_(carry, raisedRoll, HOLD_Z);
            // Adds at most 0.05 to f_102808_'s f_104203_; the term is zero before lift starts and
            // after carry completes.
            model.f_102808_.f_104203_ += 0.05F * lift * (1.0F - carry);
        } else if (phase == 4) {
            // Converts the 13-tick progress into seconds at 20 ticks per second, so time runs 0 to
            // 0.65, past the last key at 0.55, where sample holds the final values.
            float time = progress * 13.0F / 20.0F;
            // The aim offset from BrawlerBottleKinematics fades in over the first 0.15 seconds.
            pitch = sample(time, ARM_X) + BrawlerBottleKinematics.aimPitchOffset(
                    entity.m_5686_(partial)) * ease(time / 0.15F);
            yaw = sample(time, ARM_Y);
            roll = sample(time, ARM_Z);

            // Turn the torso and move both shoulder pivots with it.
            float torsoYaw = sample(time, TORSO_YAW);
            model.f_102810_.f_104204_ = torsoYaw;
            // Places the f_102811_ pivot on a radius-5 circle turned by torsoYaw, plus keyframed
            // offsets. At torsoYaw 0 and zero offsets this gives x -5, y 2, z 0, and f_102812_
            // sits at x 5, z 0.
            float shadowX = -5.0F * Mth.m_14089_(torsoYaw);
            float shadowY = 2.0F + sample(time, SHOULDER_Y);
            float shadowZ = 5.0F * Mth.m_14031_(torsoYaw) + sample(time, SHOULDER_Z);
            model.f_102811_.f_104200_ = shadowX;
            model.f_102811_.f_104201_ = shadowY;
            model.f_102811_.f_104202_ = shadowZ;
            model.f_102812_.f_104200_ = 5.0F * Mth.m_14089_(torsoYaw);
            model.f_102812_.f_104202_ = -5.0F * Mth.m_14031_(torsoYaw);
            // Only PlayerModel instances get torsoYaw added to f_102812_'s f_104204_; other
            // humanoid models keep their value.
            if (model instanceof PlayerModel<?>) {
                model.f_102812_.f_104204_ += torsoYaw;
            }
            // Adds the torso turn to the arm yaw so the arm turns with the body.
            yaw += torsoYaw;
        } else {
            pitch = HOLD_X;
            yaw = HOLD_Y;
            roll = HOLD_Z;
        }
        // Written for every non-zero phase, overwriting whatever the model had set for this arm.
        model.f_102811_.f_104203_ = pitch;
        model.f_102811_.f_104204_ = yaw;
        model.f_102811_.f_104205_ = roll;
    }

    /**
     * Clamps before the smoothstep, so callers can pass unscaled ratios such as progress / 0.34
     * and get 0 below the window and 1 above it.
     */
    private static float ease(float value) {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Returns the keyframed value at a time in seconds; times outside THROW_TIMES give the first
     * or last value.
     */
    private static float sample(float seconds, float[] values) {
        if (seconds <= THROW_TIMES[0]) return values[0];
        int last = THROW_TIMES.length - 1;
        if (seconds >= THROW_TIMES[last]) return values[last];

        int interval = 0;
        while (seconds > THROW_TIMES[interval + 1]) interval++;
        float span = THROW_TIMES[interval + 1] - THROW_TIMES[interval];
        float t = (seconds - THROW_TIMES[interval]) / span;
        // Cubic Hermite segment with central-difference tangents; the last key has a zero tangent.
        float outgoingTangent = interval == 0 ? (values[1] - values[0]) / span
                : (values[interval + 1] - values[interval - 1]) / (THROW_TIMES[interval + 1] - THROW_TIMES[interval - 1]);
        float incomingTangent = interval + 1 == last ? 0.0F
                : (values[interval + 2] - values[interval]) / (THROW_TIMES[interval + 2] - THROW_TIMES[interval]);
        float t2 = t * t;
        float t3 = t2 * t;
        // The basis gives values[interval] at t = 0 and values[interval + 1] at t = 1, so the
        // curve passes through every key.
        return (2.0F * t3 - 3.0F * t2 + 1.0F) * values[interval]
                + (t3 - 2.0F * t2 + t) * span * outgoingTangent
                + (-2.0F * t3 + 3.0F * t2) * values[interval + 1]
                + (t3 - t2) * span * incomingTangent;
    }
}
