/*
 * Declares the berserker section of a Forge config spec and hands its values to game code as ticks
 * and float damage. define must run on a builder before the entries exist; until then each getter
 * returns its hard-coded fallback. Once defined but not yet loaded, a getter returns the entry's
 * declared default. The fallbacks repeat the defaults given in define and must be kept in step
 * with them.
 */
package dev.mivaren.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** Berserker sword mode timings and damage values. */
public final class BerserkerConfig {
    private static ForgeConfigSpec.DoubleValue duration;
    private static ForgeConfigSpec.DoubleValue cooldown;
    private static ForgeConfigSpec.DoubleValue cut;
    private static ForgeConfigSpec.DoubleValue cleave;
    private static ForgeConfigSpec.DoubleValue secondary;

    private BerserkerConfig() {}

    public static void define(ForgeConfigSpec.Builder b) {
        b.push("berserker");
        duration = b.comment("Seconds of combat after drawing. A committed swing may finish.")
                .defineInRange("swordDurationSeconds", 12.0, 1.0, 120.0);
        cooldown = b.comment("Recovery starts when the sword mode ends or is interrupted.")
                .defineInRange("swordCooldownSeconds", 20.0, 0.0, 600.0);
        cut = b.comment("Health points before armor, independent of the hidden inventory weapon.")
                .defineInRange("cutDamage", 25.0, 0.0, 200.0);
        cleave = b.defineInRange("cleaveDamage", 35.0, 0.0, 200.0);
        secondary = b.comment("Multiplier for additional targets actually crossed by the blade.")
                .defineInRange("secondaryTargetMultiplier", 0.5, 0.0, 1.0);
        b.pop();
    }

    /**
     * A null entry means define never ran; get throws IllegalStateException while the spec is
     * unloaded, and the declared default is used instead.
     */
    private static double value(ForgeConfigSpec.DoubleValue v, double fallback) {
        if (v == null) return fallback;
        try { return v.get(); } catch (IllegalStateException ignored) { return v.getDefault(); }
    }

    /**
     * Seconds become ticks at 20 per second, rounded: 12 seconds gives 240 ticks, and 12.03 gives
     * 240.6, which rounds to 241.
     */
    public static int duration() { return (int) Math.round(value(duration, 12.0) * 20.0); }
    public static int cooldown() { return (int) Math.round(value(cooldown, 20.0) * 20.0); }
    /**
     * A heavy swing takes the cleave value, otherwise the cut value, with defaults of 35 and 25.
     */
    public static float damage(boolean heavy) { return (float) (heavy ? value(cleave, 35.0) : value(cut, 25.0)); }
    public static float secondary() { return (float) value(secondary, 0.5); }

    /** Migrates damage values still at their previous defaults. */
    static void migrateBalanceDefaults() {
        // Passes the earlier defaults of 20 and 30 to AegisConfig.migrateDefault, which decides
        // whether an entry is changed.
        AegisConfig.migrateDefault(cut, 20.0);
        AegisConfig.migrateDefault(cleave, 30.0);
    }
}
