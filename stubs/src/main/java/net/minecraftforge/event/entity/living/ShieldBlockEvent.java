// Stand-in for the host class net.minecraftforge.event.entity.living.ShieldBlockEvent.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted when a shield blocks a hit: how much damage it stops and whether the shield wears. */
@Cancelable
public class ShieldBlockEvent extends LivingEvent {
    private float blockedDamage;
    private boolean shieldTakesDamage = true;

    public ShieldBlockEvent(LivingEntity blocker, float blockedDamage) {
        super(blocker);
        this.blockedDamage = blockedDamage;
    }

    public float getBlockedDamage() {
        return blockedDamage;
    }

    public void setBlockedDamage(float blockedDamage) {
        this.blockedDamage = blockedDamage;
    }

    public boolean shieldTakesDamage() {
        return shieldTakesDamage;
    }

    public void setShieldTakesDamage(boolean shieldTakesDamage) {
        this.shieldTakesDamage = shieldTakesDamage;
    }
}
