/*
 * Mutable record of one damage instance: source, original amount, current amount, recorded
 * reductions and pending reduction modifiers. DamageBridge and the event classes share it. Flags
 * and snapshot fields are public so the bridge can track progress.
 */
package dev.mivaren.backport.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.world.damagesource.DamageSource;

public final class DamageContainer {
    public enum Reduction { ARMOR, ENCHANTMENTS, MOB_EFFECTS, ABSORPTION }
    private final DamageSource source;
    private final float original;
    private float amount;
    /**
     * Only LivingIncomingDamageEvent writes this in the shown code; -1 is the default.
     */
    public int invulnerability = -1;
    public boolean pre;
    public boolean post;
    public float beforeHealth;
    public float beforeAbsorption;
    public LivingShieldBlockEvent shield;
    private final EnumMap<Reduction, Float> reductions = new EnumMap<>(Reduction.class);
    private final EnumMap<Reduction, List<BiFunction<DamageContainer, Float, Float>>> modifiers =
            new EnumMap<>(Reduction.class);

    public DamageContainer(DamageSource source, float amount) { this.source = source; this.amount = amount; this.original = amount; }
    public DamageSource getSource() { return source; }
    public float getOriginalDamage() { return original; }
    public float getNewDamage() { return amount; }
    /**
     * Negative values clamp to 0, e.g. -3 becomes 0.
     */
    public void setNewDamage(float value) { amount = Math.max(0f, value); }
    /**
     * An unrecorded reduction reads as 0.
     */
    public float getReduction(Reduction reduction) { return reductions.getOrDefault(reduction, 0f); }
    public void setReduction(Reduction reduction, float value) { reductions.put(reduction, value); }
    public void addReductionModifier(Reduction reduction, BiFunction<DamageContainer, Float, Float> fn) {
        modifiers.computeIfAbsent(reduction, k -> new ArrayList<>()).add(fn);
    }
    /**
     * Modifiers run in registration order, each receiving the previous result. Example: before 10,
     * after 6 gives 4; a doubling modifier gives 8, stored as the reduction, returning 2. A
     * reduction above before returns 0, though the stored value stays unclamped.
     */
    public float applyReduction(Reduction reduction, float before, float after) {
        float value = before - after;
        for (BiFunction<DamageContainer, Float, Float> fn : modifiers.getOrDefault(reduction, List.of()))
            value = fn.apply(this, value);
        reductions.put(reduction, value);
        return Math.max(0f, before - value);
    }
}
