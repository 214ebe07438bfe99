/*
 * Cancelable shield-block event over a DamageContainer with its own blocked flag and two amounts.
 * The blocked amount and the shield damage both start at the given damage but change
 * independently.
 */
package dev.mivaren.backport.event;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public final class LivingShieldBlockEvent extends LivingEvent {
    private final DamageContainer c;
    private boolean blocked;
    private float damage;
    private float shieldDamage;

    public LivingShieldBlockEvent(LivingEntity entity, DamageContainer c, boolean blocked, float damage) {
        super(entity);
        this.c = c;
        this.blocked = blocked;
        // Both amounts start equal, so a listener changing one leaves the other at the original
        // damage.
        this.shieldDamage = damage;
        this.damage = damage;
    }

    public DamageSource getDamageSource() { return c.getSource(); }
    /**
     * Exposes the whole container, so listeners can also change damage and reductions.
     */
    public DamageContainer getDamageContainer() { return c; }
    public boolean getBlocked() { return blocked; }
    public void setBlocked(boolean value) { blocked = value; }
    public float getBlockedDamage() { return damage; }
    /**
     * Clamped at 0, unlike setShieldDamage, which takes negative values as given.
     */
    public void setBlockedDamage(float value) { damage = Math.max(0f, value); }
    public void setShieldDamage(float value) { shieldDamage = value; }
    public float getShieldDamage() { return shieldDamage; }
}
