// Stand-in for the host class net.minecraftforge.event.entity.living.LivingKnockBackEvent.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted before knockback is applied; listeners scale the strength or cancel it. */
@Cancelable
public class LivingKnockBackEvent extends LivingEvent {
    private final float originalStrength;
    private float strength;

    public LivingKnockBackEvent(LivingEntity entity, float strength) {
        super(entity);
        this.originalStrength = strength;
        this.strength = strength;
    }

    public float getStrength() {
        return strength;
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    public float getOriginalStrength() {
        return originalStrength;
    }
}
