/*
 * Damage events sharing one DamageContainer. Pre lets listeners change the damage before it is
 * applied. Post reports results after DamageBridge.post has filled in measured damage and
 * absorption.
 */
package dev.mivaren.backport.event;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;

public abstract class LivingDamageEvent extends LivingEvent {
    protected final DamageContainer c;
    private final float amount;
    protected LivingDamageEvent(LivingEntity entity, DamageContainer container) {
        // Snapshot taken at construction; for Post this is the measured damage set just before
        // posting.
        super(entity); c = container; amount = container.getNewDamage();
    }
    public DamageSource getSource() { return c.getSource(); }
    public float getOriginalDamage() { return c.getOriginalDamage(); }
    /**
     * Pre reads the live container so each listener sees earlier listeners' changes. Post stays
     * fixed at the snapshot.
     */
    public float getNewDamage() { return this instanceof Pre ? c.getNewDamage() : amount; }
    public float getReduction(DamageContainer.Reduction reduction) { return c.getReduction(reduction); }

    public static final class Pre extends LivingDamageEvent {
        public Pre(LivingEntity entity, DamageContainer c) { super(entity, c); }
        /**
         * Clamped at 0 by the container; DamageBridge.pre returns the final value.
         */
        public void setNewDamage(float value) { c.setNewDamage(value); }
    }
    public static final class Post extends LivingDamageEvent {
        public Post(LivingEntity entity, DamageContainer c) { super(entity, c); }
    }
}
