/*
 * Holds a yaw and pitch for steering an entity's view while a rocket is aimed. align blends the
 * entity's interpolated rotation toward a target, and apply writes a rotation onto the entity.
 * Saved captures the fields that apply overwrites, so a caller can put them back afterwards with
 * restore.
 */
package dev.mivaren.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public record RocketViewRotation(float yaw, float pitch)
{
    public static RocketViewRotation align(
        float oldYaw,
        float yaw,
        float oldPitch,
        float pitch,
        float partialTick,
        RocketViewRotation target,
        float animation
    )
    {
        // Animation is clamped so that 0 keeps the partial-tick rotation and 1 gives the target;
        // yaw and pitch are blended with different Mth helpers.
        float strength = Mth.m_14036_(animation, 0, 1);
        return new RocketViewRotation(
            Mth.m_14189_(strength, Mth.m_14189_(partialTick, oldYaw, yaw), target.yaw),
            Mth.m_14179_(strength, Mth.m_14179_(partialTick, oldPitch, pitch), target.pitch)
        );
    }

    public record Saved(
        float body,
        float oldBody,
        float head,
        float oldHead,
        float yaw,
        float oldYaw,
        float pitch,
        float oldPitch
    )
    {
        /**
         * Records the current and old body, head, yaw and pitch values, which are exactly the
         * fields apply writes.
         */
        public static Saved capture(LivingEntity living)
        {
            return new Saved(
                living.f_20883_,
                living.f_20884_,
                living.f_20885_,
                living.f_20886_,
                living.m_146908_(),
                living.f_19859_,
                living.m_146909_(),
                living.f_19860_
            );
        }

        public void restore(LivingEntity living)
        {
            living.f_20883_ = body;
            living.f_20884_ = oldBody;
            living.f_20885_ = head;
            living.f_20886_ = oldHead;
            living.m_146922_(yaw);
            living.f_19859_ = oldYaw;
            living.m_146926_(pitch);
            living.f_19860_ = oldPitch;
        }
    }

    /**
     * Every body, head and yaw field, current and old, gets the same yaw, and both pitch fields
     * get the same pitch, so blending between old and new values gives this rotation.
     */
    public void apply(LivingEntity living)
    {
        living.m_146922_(yaw);
        living.f_19859_ = yaw;
        living.f_20885_ = yaw;
        living.f_20886_ = yaw;
        living.f_20883_ = yaw;
        living.f_20884_ = yaw;
        living.m_146926_(pitch);
        living.f_19860_ = pitch;
    }
}
