/*
 * Cancels knockback caused by a contact hit while that entity's damage is being processed.
 */
package dev.mivaren.backport.event;

import dev.mivaren.mechanic.TitanThrowDamage;

import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren")
public final class ThrowKnockback {
    /**
     * High priority lets the cancel happen before normal-priority knockback listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void knockback(LivingKnockBackEvent event) {
        // Non-null only while a damage frame for this exact entity is on top of DamageBridge's
        // stack.
        DamageContainer container = DamageBridge.current(event.getEntity());
        if (container != null && TitanThrowDamage.isContact(container.getSource())) event.setCanceled(true);
    }
}
