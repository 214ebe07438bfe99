// Stand-in for the host class net.minecraft.world.entity.monster.Zombie.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    public Zombie(Level level) {
        this(EntityType.ZOMBIE, level);
    }

    /** Mob attributes with the game's zombie walking speed (Zombie.createAttributes: 0.23). */
    @Override
    protected AttributeSupplier defaultAttributes() {
        // The game's zombie also sets attack damage 3, armor 2 and follow range 35.
        return m_21552_().m_22268_(Attributes.f_22279_, 0.23F).add(Attributes.f_22281_).m_22265_();
    }

    private boolean baby;

    public void setBaby(boolean baby) {
        this.baby = baby;
        setSize(baby ? 0.3F : 0.6F, baby ? 0.975F : 1.95F);
    }

    /** The game's zombie attack goal, a melee attack at normal speed. */
    @Override
    protected void m_8099_() {
        meleeAttackGoal = new MeleeAttackGoal(this, 1.0);
    }
}
