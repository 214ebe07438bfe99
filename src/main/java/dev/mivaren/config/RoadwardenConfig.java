/*
 * Declares the roadwarden section, with guard, counter and campfire-rest settings and bilingual
 * comments, and converts the values for game code. Seconds become ticks at 20 per second,
 * percentages become fractions, and hearts become health at two per heart. read has no null
 * fallback, so define must run before any getter is called, or v.get() throws on a null field. An
 * IllegalStateException from an unloaded spec is still caught, and the declared default is
 * returned.
 */
package dev.mivaren.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** Roadwarden guard, counter and campfire rest values. */
public final class RoadwardenConfig {
    private static ForgeConfigSpec.DoubleValue duration;
    private static ForgeConfigSpec.DoubleValue cooldown;
    private static ForgeConfigSpec.DoubleValue reduction;
    private static ForgeConfigSpec.DoubleValue drain;
    private static ForgeConfigSpec.DoubleValue bash;
    private static ForgeConfigSpec.DoubleValue counter;
    private static ForgeConfigSpec.DoubleValue pierce;
    private static ForgeConfigSpec.BooleanValue rest;
    private static ForgeConfigSpec.DoubleValue restDelay;
    private static ForgeConfigSpec.DoubleValue restHealCap;
    private static ForgeConfigSpec.DoubleValue restHealInterval;
    private static ForgeConfigSpec.DoubleValue restFocusMaxSeconds;
    private static ForgeConfigSpec.DoubleValue restFocusStartDamage;
    private static ForgeConfigSpec.DoubleValue restFocusFullDamage;

    private RoadwardenConfig() {}

    public static void define(ForgeConfigSpec.Builder b) {
        // The comment is given before push, so it attaches to the roadwarden section itself rather
        // than to its first entry.
        b.comment("Guarded March / Защитный марш").push("roadwarden");
        rest = b.comment("Campfire rest with the full set / Привал у костра в полном комплекте")
                .define("idleRestEnabled", true);
        restDelay = b.comment("Idle seconds before sitting / Секунды бездействия до привала")
                .defineInRange("idleRestDelaySeconds", 20.0, 5.0, 600.0);
        restHealCap = b.comment("Maximum hearts restored per rest / Максимум сердец за один привал")
                .defineInRange("restHealCapHearts", 5.0, 0.0, 20.0);
        restHealInterval = b.comment("Seconds between half-heart heals while seated / Секунды между восстановлением половины сердца")
                .defineInRange("restHealIntervalSeconds", 4.0, 1.0, 30.0);
        restFocusMaxSeconds = b.comment("Maximum seconds of stored damage bonus after standing / Максимальная длительность бонуса после подъёма")
                .defineInRange("restFocusMaxSeconds", 20.0, 1.0, 120.0);
        restFocusStartDamage = b.comment("Damage bonus after the first full second of rest, percent / Бонус урона после первой секунды, %")
                .defineInRange("restFocusStartDamagePercent", 3.0, 0.0, 100.0);
        restFocusFullDamage = b.comment("Damage bonus at full rest charge, percent / Бонус урона при полной зарядке привала, %")
                .defineInRange("restFocusFullDamagePercent", 6.0, 0.0, 100.0);
        duration = b.comment("Guard duration in seconds / Длительность стойки в секундах")
                .defineInRange("guardDurationSeconds", 10.0, 1.0, 60.0);
        cooldown = b.comment("Recovery after lowering the shield / Перезарядка после опускания щита")
                .defineInRange("recoverySeconds", 12.0, 0.0, 300.0);
        reduction = b.comment("Frontal damage reduction, percent / Снижение фронтального урона, %")
                .defineInRange("frontalReductionPercent", 75.0, 0.0, 95.0);
        drain = b.comment("Resolve spent per incoming damage point, before armor / Расход стойкости за единицу урона до брони")
                .defineInRange("resolveCostPerDamage", 2.0, 0.1, 20.0);
        bash = b.comment("Shield bash damage / Урон щитом")
                .defineInRange("shieldBashDamage", 7.0, 0.0, 100.0);
        counter = b.comment("Counterattack weapon damage multiplier / Множитель урона оружия при контратаке")
                .defineInRange("riposteDamageMultiplier", 2.0, 1.0, 5.0);
        pierce = b.comment("Armor damage reduction ignored by counter, percent / Игнорируемая контратакой доля снижения урона бронёй, %")
                .defineInRange("riposteArmorPiercePercent", 60.0, 0.0, 100.0);
        b.pop();
    }

    /**
     * Only IllegalStateException is caught, so a null field from a skipped define is not handled
     * here.
     */
    private static double read(ForgeConfigSpec.DoubleValue v) {
        try { return v.get(); } catch (IllegalStateException ignored) { return v.getDefault(); }
    }
    /**
     * 10 seconds of guard gives 200 ticks; the 12-second recovery default gives 240.
     */
    public static int duration()            { return (int) Math.round(read(duration) * 20.0D); }
    public static int cooldown()            { return (int) Math.round(read(cooldown) * 20.0D); }
    /**
     * Percent to fraction: 75 becomes 0.75, and the range cap of 95 keeps a loaded value at or
     * below 0.95.
     */
    public static float reduction()         { return (float) read(reduction) / 100.0F; }
    public static float drain()             { return (float) read(drain); }
    public static float bashDamage()        { return (float) read(bash); }
    public static float counterMultiplier() { return (float) read(counter); }
    /**
     * The fraction of armor reduction that the counter ignores: the default of 60 percent becomes
     * 0.6.
     */
    public static float pierce()            { return (float) read(pierce) / 100.0F; }
    /**
     * The boolean entry needs its own try block because read accepts only DoubleValue.
     */
    public static boolean restEnabled()     {
        try { return rest.get(); } catch (IllegalStateException ignored) { return rest.getDefault(); }
    }
    public static int restDelayTicks()      { return (int) Math.round(read(restDelay) * 20.0D); }
    /**
     * Hearts to health at two per heart: the default of 5 hearts allows up to 10 health per rest.
     */
    public static float restHealCapHealth() { return (float) read(restHealCap) * 2.0F; }
    public static int restHealIntervalTicks() {
        // 4 seconds gives 80 ticks, and the result is never below one tick, whatever the rounding
        // gives.
        return Math.max(1, (int) Math.round(read(restHealInterval) * 20.0D));
    }
    public static int restFocusMaxSeconds() {
        // Stays in whole seconds rather than ticks, rounded and at least 1: 20.4 gives 20, and 0.4
        // would still give 1.
        return Math.max(1, (int) Math.round(read(restFocusMaxSeconds)));
    }
    /**
     * 3 percent becomes 0.03 of bonus damage.
     */
    public static float restFocusStartBonus() { return (float) read(restFocusStartDamage) / 100.0F; }
    public static float restFocusFullBonus() {
        // Taking the larger of the two keeps the full bonus at or above the start bonus: start 3
        // and full 2 give 0.03 for both.
        return Math.max(restFocusStartBonus(), (float) read(restFocusFullDamage) / 100.0F);
    }
}
