// Stand-in for the host class net.minecraft.world.entity.monster.WitherSkeleton.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.level.Level;

public class WitherSkeleton extends Monster {
    public WitherSkeleton(EntityType<? extends WitherSkeleton> type, Level level) {
        super(type, level);
    }

    /** A skeleton without a bow in hand fights with the melee attack goal, at 1.2 times its speed. */
    @Override
    protected void m_8099_() {
        meleeAttackGoal = new MeleeAttackGoal(this, 1.2);
    }
}
