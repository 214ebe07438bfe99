// Stand-in for the host class net.minecraftforge.common.ForgeHooks.
package net.minecraftforge.common;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;

public class ForgeHooks {
    /** Posts ShieldBlockEvent for a shield that blocks the hit; by default it stops all of the damage. */
    public static ShieldBlockEvent onShieldBlock(LivingEntity blocker, DamageSource source, float blocked) {
        // Forge's event also keeps the source.
        ShieldBlockEvent event = new ShieldBlockEvent(blocker, blocked);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }
}
