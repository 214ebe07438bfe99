/*
 * Declares the hammer section of a Forge config spec and converts its entries for combat code:
 * damage and multipliers as floats, ridge recovery as ticks, knockback as a double. define must be
 * called on a builder first; until then each getter returns a hard-coded fallback equal to that
 * entry's default. While the spec is unloaded, a getter returns the declared default instead. The
 * two secondary multipliers are separate entries, read by separate getters for the RMB and LMB
 * attacks.
 */
package dev.mivaren.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** Hammer combat values. */
public final class HammerConfig {
    private static ForgeConfigSpec.DoubleValue damage;
    private static ForgeConfigSpec.DoubleValue ridgeDamage;
    private static ForgeConfigSpec.DoubleValue ridgeCooldown;
    /**
     * Two fields are declared on one line; they are defined and read independently.
     */
    private static ForgeConfigSpec.DoubleValue secondary, crossCutSecondary;
    private static ForgeConfigSpec.DoubleValue knockback;

    public static void define(ForgeConfigSpec.Builder b) {
        b.push("hammer");
        damage            = b.comment("Health points before armor. One 24-tick swing: 36 damage gives 30 primary-target DPS.")
                             .defineInRange("slamDamage",        36.0, 0, 200.0);
        ridgeDamage       = b.comment("RMB damage before armor. 54 damage over its 36-tick animation matches 30 DPS when mixed with LMB. Head and rocks share one hit per target.")
                             .defineInRange("ridgeDamage",       54.0, 0, 200.0);
        ridgeCooldown     = b.comment("Ridge recovery in seconds, starting when its windup commits. LMB remains usable; recalling or changing armor cannot clear this recovery.")
                             .defineInRange("ridgeCooldownSeconds", 6.0, 0, 60.0);
        secondary         = b.comment("RMB only: additional targets hit by the hammer head or ridge receive this fraction. Retains the previous shared setting for the heavy attack.")
                             .defineInRange("secondaryTargetMultiplier", 0.5, 0, 1.0);
        crossCutSecondary = b.comment("LMB only: additional targets receive this fraction. Default: 12 damage per 24-tick cut (10 DPS), while the primary keeps 36 (30 DPS). Independent of RMB; no target-count cap.")
                             .defineInRange("crossCutSecondaryTargetMultiplier", 1.0 / 3.0, 0, 1.0);
        knockback         = b.comment("Extra horizontal knockback on a successful hit; respects knockback resistance.")
                             .defineInRange("slamKnockback",     0.45, 0, 2.0);
        b.pop();
    }

    /**
     * The same fallbacks as the berserker config: the hard-coded value before define runs, and the
     * declared default if get throws IllegalStateException.
     */
    private static double value(ForgeConfigSpec.DoubleValue v, double fallback) {
        if (v == null) return fallback;
        try { return v.get(); } catch (IllegalStateException ignored) { return v.getDefault(); }
    }
    public static float damage()            { return (float) value(damage, 36.0); }
    public static float ridgeDamage()       { return (float) value(ridgeDamage, 54.0); }
    /**
     * Seconds become ticks at 20 per second, rounded: 6 seconds gives 120 ticks, 0.03 rounds to 1
     * tick, and 0.02 rounds to 0.
     */
    public static int ridgeCooldown()       { return (int) Math.round(value(ridgeCooldown, 6.0) * 20.0); }
    public static float secondary()         { return (float) value(secondary, 0.5); }
    /**
     * The fallback uses the same expression, 1.0 / 3.0, as the declared default, so both give the
     * same float.
     */
    public static float crossCutSecondary() { return (float) value(crossCutSecondary, 1.0 / 3.0); }
    /**
     * The only getter that stays a double, returned without conversion or scaling.
     */
    public static double knockback()        { return value(knockback, 0.45); }

    private HammerConfig() {}
}
