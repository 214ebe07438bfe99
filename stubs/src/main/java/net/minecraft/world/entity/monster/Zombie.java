// Stand-in for the host class net.minecraft.world.entity.monster.Zombie.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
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
        return m_21552_().m_22268_(Attributes.f_22279_, 0.23F).add(Attributes.f_22281_).m_22265_();
    }

    private boolean baby;
    private int attackCooldown;

    public void setBaby(boolean baby) {
        this.baby = baby;
        setSize(baby ? 0.3F : 0.6F, baby ? 0.975F : 1.95F);
    }

    /**
     * The game's zombie attack goal: with a living target the zombie walks to it, finding a new path
     * every ten ticks, and hits it once a second while it is within reach.
     */
    @Override
    protected void serverAiStep() {
        LivingEntity target = m_5448_();
        if (target != null && target.m_6084_() && target.m_9236_() == m_9236_()) {
            if (f_19797_ % 10 == 0) m_21573_().m_26536_(m_21573_().m_26524_(target.m_20185_(), target.m_20186_(), target.m_20189_(), 0), 1.0);
            if (attackCooldown > 0) attackCooldown--;
            if (attackCooldown == 0 && m_20280_(target) <= m_20205_() * 2.0 * m_20205_() * 2.0 + target.m_20205_()) {
                attackCooldown = 20;
                doHurtTarget(target);
            }
        }
        super.serverAiStep();
    }
}
