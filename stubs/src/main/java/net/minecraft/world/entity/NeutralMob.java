// Stand-in for the host class net.minecraft.world.entity.NeutralMob.
package net.minecraft.world.entity;

public interface NeutralMob {
    /** Anger is not modelled by the stand-in: a neutral mob is angry only at its current target. */
    default boolean isAngryAt(LivingEntity entity) {
        return this instanceof Mob mob && mob.m_5448_() == entity;
    }
}
