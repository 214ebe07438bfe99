// Stand-in for the host class net.minecraft.world.entity.ai.goal.MeleeAttackGoal.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/**
 * The game's melee attack goal: with a living target in its level the mob walks to it, finding a new
 * path every ten ticks, and hits it once a second while it is within reach.
 */
public class MeleeAttackGoal {
    private final PathfinderMob mob;
    private final double speedModifier;
    private int ticksUntilNextAttack;

    public MeleeAttackGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
    }

    public void tick() {
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_() || target.m_9236_() != mob.m_9236_()) return;
        // Repaths every ten ticks; the game's goal waits 4 to 11 ticks, longer when far.
        if (mob.f_19797_ % 10 == 0)
            mob.m_21573_().m_26536_(mob.m_21573_().m_26524_(target.m_20185_(), target.m_20186_(), target.m_20189_(), 0), speedModifier);
        if (ticksUntilNextAttack > 0) ticksUntilNextAttack--;
        if (ticksUntilNextAttack == 0 && mob.m_20280_(target) <= getAttackReachSqr(target)) {
            ticksUntilNextAttack = 20;
            mob.doHurtTarget(target);
        }
    }

    protected double getAttackReachSqr(LivingEntity target) {
        return mob.m_20205_() * 2.0 * mob.m_20205_() * 2.0 + target.m_20205_();
    }
}
