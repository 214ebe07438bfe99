// Stand-in for the host class net.minecraft.world.entity.monster.Monster.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.PathfinderMob;

public class Monster extends PathfinderMob implements Enemy {
    /** The melee attack goal of monsters that register one (zombies, wither skeletons), else null. */
    protected MeleeAttackGoal meleeAttackGoal;

    public Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void serverAiStep() {
        // The game ticks goals through its goal selector instead.
        if (meleeAttackGoal != null) meleeAttackGoal.tick();
        super.serverAiStep();
    }
}
