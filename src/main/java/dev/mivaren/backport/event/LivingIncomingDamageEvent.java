/*
 * Cancelable view over a DamageContainer for damage about to be processed. Amount, invulnerability
 * ticks and reduction modifiers are all written straight into the shared container.
 */
package dev.mivaren.backport.event;

import java.util.function.BiFunction;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public final class LivingIncomingDamageEvent extends LivingEvent {
    private final DamageContainer c;
    public LivingIncomingDamageEvent(LivingEntity entity, DamageContainer c) { super(entity); this.c = c; }
    public DamageSource getSource() { return c.getSource(); }
    public float getAmount() { return c.getNewDamage(); }
    /**
     * Clamped at 0 by the container.
     */
    public void setAmount(float value) { c.setNewDamage(value); }
    public void setInvulnerabilityTicks(int value) { c.invulnerability = value; }
    /**
     * Stored now and applied later when applyReduction runs for that reduction, as
     * DamageBridge.armor does for ARMOR.
     */
    public void addReductionModifier(DamageContainer.Reduction reduction,
                                     BiFunction<DamageContainer, Float, Float> modifier) {
        c.addReductionModifier(reduction, modifier);
    }
}
