/*
 * Defines the server-side gameplay tunables as a Forge config spec split into named sections, and
 * turns the stored values into the units the game logic uses: tick counts, 0–1 ratios, floats and
 * clamped min/max pairs. The static initializer registers every value in order on one builder and
 * lets three sibling config classes add their sections before SPEC is built. Every getter goes
 * through read(), which returns the declared default if get() throws IllegalStateException. The
 * two migration methods call get() directly, so they need loaded values; each runs once per config
 * file and is guarded by its revision integer.
 */
package dev.mivaren.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class AegisConfig {
    /**
     * Assigned only at the end of the static initializer, after every section (including the
     * sibling classes' sections) has been added; both migration methods call save() on it after
     * changing values.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Migration guard: 0 means migrateBalanceDefaults still has to run, and any value of 1 or more
     * makes that method return at once.
     */
    private static final ForgeConfigSpec.IntValue BALANCE_DEFAULTS_REVISION;
    /**
     * Each DoubleValue below stores the raw value in the units named in its key (seconds, blocks,
     * health points or 0–100 percent); the public getters do the conversion at read time.
     */
    private static final ForgeConfigSpec.DoubleValue GRAVITON_RECHARGE_SECONDS;
    private static final ForgeConfigSpec.DoubleValue GRAVITON_COOLDOWN_SECONDS;
    private static final ForgeConfigSpec.DoubleValue GRAVITON_RADIUS;
    private static final ForgeConfigSpec.DoubleValue GRAVITON_MIN_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue GRAVITON_MAX_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue GRAVITON_RESISTANT_DAMAGE;
    /**
     * Stored in seconds; gravitonHoverActivationTicks never returns less than 1 tick, even when
     * this value is at its 0.1 s floor.
     */
    private static final ForgeConfigSpec.DoubleValue GRAVITON_HOVER_ACTIVATION_SECONDS;

    private static final ForgeConfigSpec.DoubleValue FORGE_ACTIVE_SECONDS;
    private static final ForgeConfigSpec.DoubleValue FORGE_COOLDOWN_SECONDS;
    private static final ForgeConfigSpec.DoubleValue FORGE_OPENING_MULTIPLIER;
    private static final ForgeConfigSpec.DoubleValue FORGE_BUILDUP_MULTIPLIER;
    private static final ForgeConfigSpec.DoubleValue FORGE_PEAK_MULTIPLIER;
    private static final ForgeConfigSpec.DoubleValue FORGE_FINISHER_MULTIPLIER;
    private static final ForgeConfigSpec.DoubleValue FORGE_WAVE_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue FORGE_WAVE_RADIUS;
    /**
     * Stored as a positive number of armor points; forgeRecoveryArmorPenalty returns it negated.
     */
    private static final ForgeConfigSpec.DoubleValue FORGE_RECOVERY_ARMOR_PENALTY;

    private static final ForgeConfigSpec.DoubleValue SYMBIOTE_ADAPTIVE_REDUCTION;
    private static final ForgeConfigSpec.DoubleValue SYMBIOTE_GUARD_HEALTH_PERCENT;
    private static final ForgeConfigSpec.DoubleValue SYMBIOTE_GUARD_COOLDOWN_SECONDS;
    private static final ForgeConfigSpec.DoubleValue SYMBIOTE_ASSAULT_SECONDS;
    private static final ForgeConfigSpec.DoubleValue SYMBIOTE_ASSAULT_COOLDOWN_SECONDS;
    private static final ForgeConfigSpec.DoubleValue SYMBIOTE_ASSAULT_RANGE;
    private static final ForgeConfigSpec.DoubleValue SYMBIOTE_BASE_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue SYMBIOTE_MAX_DAMAGE;

    private static final ForgeConfigSpec.DoubleValue SYMBIOTE_EXECUTE_HEALTH_PERCENT;
    private static final ForgeConfigSpec.DoubleValue SYMBIOTE_EXECUTE_MULTIPLIER;

    private static final ForgeConfigSpec.DoubleValue JUDGE_BEAM_SECONDS;
    private static final ForgeConfigSpec.DoubleValue JUDGE_RECHARGE_DELAY_SECONDS;
    private static final ForgeConfigSpec.DoubleValue JUDGE_FULL_RECHARGE_SECONDS;
    private static final ForgeConfigSpec.DoubleValue JUDGE_RANGE;
    private static final ForgeConfigSpec.DoubleValue JUDGE_INITIAL_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue JUDGE_FOCUSED_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue JUDGE_MAX_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue JUDGE_BOSS_MAX_DAMAGE;

    private static final ForgeConfigSpec.DoubleValue KING_ACTIVE_SECONDS;
    /**
     * Second, independent migration guard, read and set only by migrateRetinueDefault; it does not
     * affect the balance migration.
     */
    private static final ForgeConfigSpec.IntValue KING_DEFAULTS_REVISION;
    private static final ForgeConfigSpec.DoubleValue KING_FULL_RECHARGE_SECONDS;
    /**
     * The only integer tunable besides the revisions; the 1–20 range means the getter never
     * returns zero or a negative multiplier.
     */
    private static final ForgeConfigSpec.IntValue KING_THRONE_RECHARGE_MULTIPLIER;

    private static final ForgeConfigSpec.DoubleValue JUGGERNAUT_DAMAGE_PER_SHOT;
    private static final ForgeConfigSpec.DoubleValue JUGGERNAUT_RANGE;
    private static final ForgeConfigSpec.DoubleValue JUGGERNAUT_FIRE_TO_OVERHEAT_SECONDS;
    private static final ForgeConfigSpec.DoubleValue JUGGERNAUT_COOLING_DELAY_SECONDS;
    private static final ForgeConfigSpec.DoubleValue JUGGERNAUT_PASSIVE_COOLING_SECONDS;
    private static final ForgeConfigSpec.DoubleValue JUGGERNAUT_OVERHEAT_RECOVERY_SECONDS;
    private static final ForgeConfigSpec.DoubleValue JUGGERNAUT_REDEPLOY_SECONDS;
    private static final ForgeConfigSpec.DoubleValue JUGGERNAUT_BRACED_REDUCTION;

    private static final ForgeConfigSpec.DoubleValue TARAN_COOLDOWN_SECONDS;
    private static final ForgeConfigSpec.DoubleValue TARAN_MIN_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue TARAN_MAX_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue TARAN_MIN_SPLASH_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue TARAN_MAX_SPLASH_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue TARAN_MIN_KNOCKBACK;
    private static final ForgeConfigSpec.DoubleValue TARAN_MAX_KNOCKBACK;
    private static final ForgeConfigSpec.DoubleValue TARAN_MIN_SPLASH_KNOCKBACK;
    private static final ForgeConfigSpec.DoubleValue TARAN_MAX_SPLASH_KNOCKBACK;
    private static final ForgeConfigSpec.DoubleValue TARAN_FULL_POWER_DISTANCE;
    private static final ForgeConfigSpec.DoubleValue TARAN_DASH_SPEED;
    private static final ForgeConfigSpec.DoubleValue TARAN_HIT_RECOVERY_SECONDS;
    private static final ForgeConfigSpec.DoubleValue TARAN_MISS_RECOVERY_SECONDS;
    private static final ForgeConfigSpec.DoubleValue TARAN_BLOCKED_RECOVERY_SECONDS;
    private static final ForgeConfigSpec.DoubleValue TARAN_WINDUP_REDUCTION;
    private static final ForgeConfigSpec.DoubleValue TARAN_DASH_REDUCTION;

    private static final ForgeConfigSpec.DoubleValue TITAN_ACTIVE_SECONDS;
    private static final ForgeConfigSpec.DoubleValue TITAN_COOLDOWN_SECONDS;
    private static final ForgeConfigSpec.DoubleValue TITAN_MINIMUM_COOLDOWN_SECONDS;
    private static final ForgeConfigSpec.DoubleValue TITAN_MOVEMENT_REDUCTION;
    private static final ForgeConfigSpec.DoubleValue TITAN_DAMAGE_REDUCTION;
    private static final ForgeConfigSpec.DoubleValue TITAN_KNOCKBACK_RESISTANCE_BONUS;
    private static final ForgeConfigSpec.DoubleValue TITAN_FALL_DAMAGE_REDUCTION;
    private static final ForgeConfigSpec.DoubleValue TITAN_PUNCH_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue TITAN_PUNCH_SPLASH_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue TITAN_GRAB_RANGE;
    private static final ForgeConfigSpec.DoubleValue TITAN_MOB_HOLD_SECONDS;
    private static final ForgeConfigSpec.DoubleValue TITAN_PLAYER_HOLD_SECONDS;
    private static final ForgeConfigSpec.DoubleValue TITAN_GRAB_IMMUNITY_SECONDS;
    private static final ForgeConfigSpec.DoubleValue TITAN_THROW_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue TITAN_THROW_COLLISION_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue TITAN_SLAM_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue TITAN_SLAM_RADIUS;
    private static final ForgeConfigSpec.DoubleValue TITAN_SHOVE_DAMAGE;

    private static final ForgeConfigSpec.DoubleValue BRAWLER_BOTTLE_DIRECT_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue BRAWLER_BOTTLE_SHARD_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue BRAWLER_BOTTLE_SHARD_RADIUS;
    private static final ForgeConfigSpec.DoubleValue BRAWLER_THROW_WINDOW_SECONDS;
    private static final ForgeConfigSpec.DoubleValue BRAWLER_BOTTLE_COOLDOWN_SECONDS;
    private static final ForgeConfigSpec.DoubleValue BRAWLER_DRINK_SPEED_PERCENT;
    private static final ForgeConfigSpec.DoubleValue BRAWLER_DRINK_SECONDS_PER_STACK;

    static {
        // The builder is shared by every section, so push and pop calls must stay paired. An
        // unmatched push would place every later key, including the sibling classes' sections,
        // under the wrong path.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment(
            "Aegis Armory gameplay configuration.",
            "Time values are seconds. Damage values are health points (2 points = 1 heart).",
            "Percentage values use 0-100. Changes are applied by the authoritative server."
        );

        // The default of 0 makes a freshly generated file run the balance migration on its first
        // pass. The range has no upper limit, so any revision above 1 also counts as already
        // migrated.
        BALANCE_DEFAULTS_REVISION = b
            .comment("One-time default migration. Set to 1 before updating to retain all old balance values.",
                "Revision 0 only replaces values equal to previous shipped defaults; custom values are kept.")
            .defineInRange("balanceDefaultsRevision", 0, 0, Integer.MAX_VALUE);

        b.push("graviton");
        // The 1 s floor keeps gravitonRechargeIntervalTicks at a positive tick count. The getter
        // divides the tick total by 100 and floors the result at 1.
        GRAVITON_RECHARGE_SECONDS = seconds(b, "passiveRechargeSeconds", 40.0, 1.0, 600.0,
            "Time needed to passively refill an empty Gravity Core.");
        GRAVITON_COOLDOWN_SECONDS = seconds(b, "abilityCooldownSeconds", 15.0, 0.0, 600.0,
            "Cooldown after Gravity Collapse.");
        GRAVITON_RADIUS = number(b, "collapseRadiusBlocks", 9.0, 1.0, 32.0,
            "Radius in which Gravity Collapse captures targets.");
        // The minimum and maximum collapse damage are not validated against each other here;
        // gravitonMaxDamage clamps the maximum so it is never below the minimum.
        GRAVITON_MIN_DAMAGE = damage(b, "minimumCollapseDamage", 12.0);
        GRAVITON_MAX_DAMAGE = damage(b, "maximumCollapseDamage", 22.0);
        GRAVITON_RESISTANT_DAMAGE = damage(b, "resistantTargetDamage", 10.0);
        GRAVITON_HOVER_ACTIVATION_SECONDS = seconds(b, "hoverActivationSeconds", 1.2, 0.1, 10.0,
            "How long jump must be held before low hover activates.");
        b.pop();

        b.push("livingForge");
        // The 1 s floor together with the getter's Math.max(1, ...) keeps the active window at
        // least one tick long.
        FORGE_ACTIVE_SECONDS = seconds(b, "abilityDurationSeconds", 20.0, 1.0, 120.0,
            "Maximum time allowed to spend the ten empowered hits.");
        FORGE_COOLDOWN_SECONDS = seconds(b, "cooldownSeconds", 16.0, 0.0, 600.0,
            "Recovery after the empowered state ends.");
        // All four hit multipliers share the 0–10 range and comment from multiplier(); 0 is
        // allowed and removes the damage of that hit.
        FORGE_OPENING_MULTIPLIER = multiplier(b, "openingHitMultiplier", 1.3);
        FORGE_BUILDUP_MULTIPLIER = multiplier(b, "buildupHitMultiplier", 1.4);
        FORGE_PEAK_MULTIPLIER = multiplier(b, "peakHitMultiplier", 1.5);
        FORGE_FINISHER_MULTIPLIER = multiplier(b, "finisherHitMultiplier", 2.0);
        FORGE_WAVE_DAMAGE = damage(b, "finisherWaveDamage", 12.0);
        FORGE_WAVE_RADIUS = number(b, "finisherWaveRadiusBlocks", 4.0, 0.0, 24.0,
            "Radius of the final Living Steel shockwave.");
        // Range 0–40 armor points; 0 turns the recovery penalty off, since the getter then returns
        // -0.0.
        FORGE_RECOVERY_ARMOR_PENALTY = number(b, "recoveryArmorPenalty", 6.0, 0.0, 40.0,
            "Armor points removed during recovery.");
        b.pop();

        b.push("predatorySymbiote");
        // Percent values are stored as 0–100 and divided by 100 only in ratio(), so 15 here
        // becomes 0.15 at read time.
        SYMBIOTE_ADAPTIVE_REDUCTION = percent(b, "adaptiveReductionPercent", 15.0,
            "Reduction against consecutive hits of the adapted damage type.");
        SYMBIOTE_GUARD_HEALTH_PERCENT = percent(b, "guardTriggerHealthPercent", 30.0,
            "Emergency Guard can trigger at or below this health percentage.");
        SYMBIOTE_GUARD_COOLDOWN_SECONDS = seconds(b, "guardCooldownSeconds", 14.0, 0.0, 600.0,
            "Cooldown of Emergency Guard.");
        // The 1 s floor equals 20 ticks, which matches the 20-tick minimum that
        // symbioteAssaultTicks enforces on its own.
        SYMBIOTE_ASSAULT_SECONDS = seconds(b, "assaultDurationSeconds", 4.3, 1.0, 60.0,
            "Duration over which the eight tendril strikes are distributed.");
        SYMBIOTE_ASSAULT_COOLDOWN_SECONDS = seconds(b, "assaultCooldownSeconds", 20.0, 0.0, 600.0,
            "Cooldown after Predatory Tendrils.");
        SYMBIOTE_ASSAULT_RANGE = number(b, "assaultRangeBlocks", 14.0, 1.0, 64.0,
            "Target acquisition range for Predatory Tendrils.");
        // Both tendril damages take part in the balance migration: a stored 8.0 becomes the
        // current default 6.0, and a stored 12.0 for the maximum becomes 8.0.
        SYMBIOTE_BASE_DAMAGE = damage(b, "minimumTendrilDamage", 6.0);
        SYMBIOTE_MAX_DAMAGE = damage(b, "maximumTendrilDamage", 8.0);

        // Converted to a 0–1 ratio by symbioteExecuteHealthRatio; the multiplier below is returned
        // unclamped within its 0–10 range.
        SYMBIOTE_EXECUTE_HEALTH_PERCENT = percent(b, "executeHealthPercent", 25.0,
            "Final-strike execute bonus threshold for non-boss targets.");
        SYMBIOTE_EXECUTE_MULTIPLIER = multiplier(b, "executeDamageMultiplier", 1.5);
        b.pop();

        b.push("paleJudge");
        // Converted to ticks only inside judgeBeamDrainPerTick, which spreads the caller's maximum
        // energy across this many seconds of firing.
        JUDGE_BEAM_SECONDS = seconds(b, "maximumContinuousBeamSeconds", 15.0, 1.0, 120.0,
            "Maximum firing time from a full energy reserve.");
        JUDGE_RECHARGE_DELAY_SECONDS = seconds(b, "rechargeDelaySeconds", 2.0, 0.0, 60.0,
            "Delay before beam energy starts regenerating.");
        JUDGE_FULL_RECHARGE_SECONDS = seconds(b, "fullRechargeSeconds", 45.0, 1.0, 600.0,
            "Approximate time to regenerate an empty energy reserve after the delay.");
        JUDGE_RANGE = number(b, "beamRangeBlocks", 56.0, 4.0, 128.0,
            "Maximum beam range.");
        // All four pulse damages are migrated from their older defaults (7, 9, 12.5 and 10) when
        // the stored value matches exactly.
        JUDGE_INITIAL_DAMAGE = damage(b, "initialPulseDamage", 12.0);
        JUDGE_FOCUSED_DAMAGE = damage(b, "focusedPulseDamage", 14.0);
        JUDGE_MAX_DAMAGE = damage(b, "maximumPulseDamage", 16.0);
        JUDGE_BOSS_MAX_DAMAGE = damage(b, "maximumBossPulseDamage", 15.0);
        b.pop();

        b.push("highKing");
        // Defined before the retinue duration it guards; migrateRetinueDefault sets it to 1
        // whether or not it changed anything.
        KING_DEFAULTS_REVISION = b.comment("Internal one-time migration of the old 12-second default.")
            .defineInRange("retinueDefaultsRevision", 0, 0, Integer.MAX_VALUE);
        // A stored value of exactly 12.0 is rewritten to 30.0 once by migrateRetinueDefault; any
        // other value is kept.
        KING_ACTIVE_SECONDS = seconds(b, "retinueDurationSeconds", 30.0, 1.0, 120.0,
            "Duration of the Royal Retinue, including time spent hidden or returning.");
        KING_FULL_RECHARGE_SECONDS = seconds(b, "fullRechargeSeconds", 60.0, 1.0, 600.0,
            "Time needed to restore Authority from empty.");
        KING_THRONE_RECHARGE_MULTIPLIER = b.comment("Authority recharge multiplier while seated on the throne.")
            .defineInRange("throneRechargeMultiplier", 3, 1, 20);
        b.pop();

        b.push("juggernaut");
        // Migrated from 2.5 to the current 3.0 only when the stored value equals 2.5 exactly.
        JUGGERNAUT_DAMAGE_PER_SHOT = damage(b, "damagePerShot", 3.0);
        JUGGERNAUT_RANGE = number(b, "minigunRangeBlocks", 48.0, 4.0, 128.0,
            "Maximum minigun hitscan range.");
        // juggernautShotsToOverheat divides this duration, in ticks, by the caller's fire interval
        // to get a shot budget.
        JUGGERNAUT_FIRE_TO_OVERHEAT_SECONDS = seconds(b, "continuousFireToOverheatSeconds", 15.0, 1.0, 120.0,
            "Continuous firing time required to overheat the minigun.");
        JUGGERNAUT_COOLING_DELAY_SECONDS = seconds(b, "passiveCoolingDelaySeconds", 8.0, 0.0, 120.0,
            "Delay before ordinary heat starts dissipating.");
        JUGGERNAUT_PASSIVE_COOLING_SECONDS = seconds(b, "passiveCoolingSeconds", 20.0, 1.0, 300.0,
            "Time needed to passively cool from maximum heat.");
        JUGGERNAUT_OVERHEAT_RECOVERY_SECONDS = seconds(b, "fullOverheatRecoverySeconds", 40.0, 1.0, 600.0,
            "Locked recovery after reaching full overheat.");
        JUGGERNAUT_REDEPLOY_SECONDS = seconds(b, "redeployCooldownSeconds", 2.0, 0.0, 60.0,
            "Delay before the minigun can be deployed again.");
        // Stored as a reduction percent; juggernautBracedDamageMultiplier returns 1 minus the
        // ratio, so 20 gives 0.8.
        JUGGERNAUT_BRACED_REDUCTION = percent(b, "bracedDamageReductionPercent", 20.0,
            "Damage reduction against attacks entering the braced front arc.");
        b.pop();

        b.push("taran");
        TARAN_COOLDOWN_SECONDS = seconds(b, "chargeCooldownSeconds", 8.0, 0.0, 600.0,
            "Cooldown from the moment Ram Charge is activated.");
        // The impact and secondary damage pairs are both migrated from older defaults, and each
        // maximum getter clamps its result so it is never below its minimum.
        TARAN_MIN_DAMAGE = damage(b, "minimumImpactDamage", 20.0);
        TARAN_MAX_DAMAGE = damage(b, "maximumImpactDamage", 40.0);
        TARAN_MIN_SPLASH_DAMAGE = damage(b, "minimumSecondaryDamage", 6.0);
        TARAN_MAX_SPLASH_DAMAGE = damage(b, "maximumSecondaryDamage", 8.0);
        // The knockback pairs have no migration, but their maximum getters apply the same
        // max-not-below-min clamp.
        TARAN_MIN_KNOCKBACK = number(b, "minimumImpactKnockback", 1.0, 0.0, 4.0,
            "Knockback strength at minimum charge power.");
        TARAN_MAX_KNOCKBACK = number(b, "maximumImpactKnockback", 1.4, 0.0, 4.0,
            "Knockback strength at maximum charge power.");
        TARAN_MIN_SPLASH_KNOCKBACK = number(b, "minimumSecondaryKnockback", 0.45, 0.0, 4.0,
            "Secondary-target knockback at minimum charge power.");
        TARAN_MAX_SPLASH_KNOCKBACK = number(b, "maximumSecondaryKnockback", 0.8, 0.0, 4.0,
            "Secondary-target knockback at maximum charge power.");
        TARAN_FULL_POWER_DISTANCE = number(b, "fullPowerDistanceBlocks", 7.0, 1.01, 13.0,
            "Forward distance needed to reach maximum impact power.");
        // The 0.3–1.3 range bounds the per-tick movement value as read from the file; the getter
        // returns it unchanged.
        TARAN_DASH_SPEED = number(b, "dashSpeedBlocksPerTick", 1.05, 0.3, 1.3,
            "Charge movement speed. High values are intentionally capped for collision safety.");
        // All three recovery durations have a 0.15 s floor, which ticks() rounds to 3 ticks, so
        // none of them can reach zero.
        TARAN_HIT_RECOVERY_SECONDS = seconds(b, "hitRecoverySeconds", 0.5, 0.15, 2.0,
            "Brief movement recovery after a successful impact.");
        TARAN_MISS_RECOVERY_SECONDS = seconds(b, "missRecoverySeconds", 0.3, 0.15, 2.0,
            "Brief movement recovery after missing or being interrupted.");
        TARAN_BLOCKED_RECOVERY_SECONDS = seconds(b, "blockedRecoverySeconds", 0.5, 0.15, 2.0,
            "Brief movement recovery after hitting an obstacle.");
        // Both reductions are returned as damage multipliers, 1 minus the ratio: 25 gives 0.75 and
        // 35 gives 0.65.
        TARAN_WINDUP_REDUCTION = percent(b, "windupDamageReductionPercent", 25.0,
            "Incoming damage reduction while the armor forms its ram arms.");
        TARAN_DASH_REDUCTION = percent(b, "dashDamageReductionPercent", 35.0,
            "Incoming damage reduction during the forward charge.");
        b.pop();

        b.push("titan");
        TITAN_ACTIVE_SECONDS = seconds(b, "transformationDurationSeconds", 20.0, 1.0, 120.0,
            "Time the fully deployed TITAN form remains available.");
        // Acts as the ceiling for titanMinimumCooldownTicks, which never returns more than this
        // value in ticks.
        TITAN_COOLDOWN_SECONDS = seconds(b, "fullTransformationCooldownSeconds", 20.0, 0.0, 600.0,
            "Maximum recovery after a full-duration transformation.");
        TITAN_MINIMUM_COOLDOWN_SECONDS = seconds(b, "minimumManualCooldownSeconds", 8.0, 0.0, 600.0,
            "Minimum recovery when TITAN is retracted early; recovery scales up with time used.");
        // Returned by titanMovementMultiplier as 1 minus the ratio, whereas the damage and
        // knockback percents below are returned as plain ratios.
        TITAN_MOVEMENT_REDUCTION = percent(b, "poweredMovementReductionPercent", 25.0,
            "Movement speed removed while the three-block chassis is present.");
        TITAN_DAMAGE_REDUCTION = percent(b, "poweredDamageReductionPercent", 20.0,
            "Ordinary incoming combat damage removed at full deployment.");
        TITAN_KNOCKBACK_RESISTANCE_BONUS = percent(b, "poweredKnockbackResistanceBonusPercent", 30.0,
            "Additional knockback resistance at full deployment; the complete set already supplies 60 percent.");
        TITAN_FALL_DAMAGE_REDUCTION = percent(b, "poweredFallDamageReductionPercent", 50.0,
            "Fall damage removed at full deployment.");
        TITAN_PUNCH_DAMAGE = damage(b, "comboPunchDamage", 24.0);
        TITAN_PUNCH_SPLASH_DAMAGE = damage(b, "comboSecondaryDamage", 8.0);
        TITAN_GRAB_RANGE = number(b, "grabRangeBlocks", 4.5, 1.0, 10.0,
            "Maximum reach of the grab and two-handed shove.");
        // Both hold limits are floored at one tick by their getters; the 0.1 s minimum rounds to 2
        // ticks anyway.
        TITAN_MOB_HOLD_SECONDS = seconds(b, "maximumMobHoldSeconds", 3.0, 0.1, 30.0,
            "Maximum time a non-player target can remain held.");
        TITAN_PLAYER_HOLD_SECONDS = seconds(b, "maximumPlayerHoldSeconds", 1.25, 0.1, 10.0,
            "Maximum time a player can remain held in PvP.");
        TITAN_GRAB_IMMUNITY_SECONDS = seconds(b, "releasedTargetGrabImmunitySeconds", 3.0, 0.0, 30.0,
            "Time after release during which the same target cannot be grabbed again.");
        b.comment("Legacy throw budget: half at release; half plus 0.5 * collision damage at first impact.");
        TITAN_THROW_DAMAGE = damage(b, "throwReleaseDamage", 16.0);
        TITAN_THROW_COLLISION_DAMAGE = damage(b, "thrownEntityCollisionDamage", 8.0);
        TITAN_SLAM_DAMAGE = damage(b, "heldTargetSlamDamage", 26.0);
        TITAN_SLAM_RADIUS = number(b, "groundSlamStaggerRadiusBlocks", 3.0, 0.0, 12.0,
            "Radius of the short stagger around a slammed target.");
        TITAN_SHOVE_DAMAGE = damage(b, "oversizedTargetShoveDamage", 16.0);
        b.pop();

        b.push("brawler");
        // Both bottle damages are migrated from 22.0 and 7.0 to their current defaults when the
        // stored value matches exactly.
        BRAWLER_BOTTLE_DIRECT_DAMAGE = damage(b, "bottleDirectDamage", 38.0);
        BRAWLER_BOTTLE_SHARD_DAMAGE = damage(b, "bottleShardDamage", 10.0);
        BRAWLER_BOTTLE_SHARD_RADIUS = number(b, "shardRadiusBlocks", 2.75, 0.0, 12.0,
            "Radius of damaging glass fragments around the impact point.");
        BRAWLER_THROW_WINDOW_SECONDS = seconds(b, "threeThrowWindowSeconds", 20.0, 1.0, 600.0,
            "Time from pressing G to throw all three bottles. A throw already begun may finish.");
        BRAWLER_BOTTLE_COOLDOWN_SECONDS = seconds(b, "refillCooldownSeconds", 20.0, 0.0, 600.0,
            "Cooldown starts when G is pressed; all three belt bottles refill together.");
        // brawlerDrinkSpeedPerStack divides this by 100 in double precision instead of going
        // through the float ratio() helper.
        BRAWLER_DRINK_SPEED_PERCENT = percent(b, "speedPerDrinkPercent", 5.0,
            "Movement speed gained per drink. Three drinks stack to at most 15 percent.");
        BRAWLER_DRINK_SECONDS_PER_STACK = seconds(b, "durationPerDrinkSeconds", 6.0, 0.1, 120.0,
            "Each successive drink extends the speed window to 6, 12 or 18 seconds.");
        b.pop();

        // These calls must come before build() because they add sections to the same builder; once
        // built, the spec's keys are fixed.
        RoadwardenConfig.define(b);
        BerserkerConfig.define(b);
        HammerConfig.define(b);

        SPEC = b.build();
    }

    /**
     * Does the same as number(); conversion to ticks does not happen at definition time but in
     * ticks() whenever a getter is called.
     */
    private static ForgeConfigSpec.DoubleValue seconds(
        ForgeConfigSpec.Builder b,
        String key,
        double defaultValue,
        double min,
        double max,
        String comment
    ) {
        return b.comment(comment).defineInRange(key, defaultValue, min, max);
    }

    /**
     * Every damage value shares the 0–200 health-point range and the same file comment.
     */
    private static ForgeConfigSpec.DoubleValue damage(
        ForgeConfigSpec.Builder b,
        String key,
        double defaultValue
    ) {
        return number(b, key, defaultValue, 0.0, 200.0, "Health points; 2 points equal one heart.");
    }

    /**
     * Shared 0–10 range; 1.0 leaves damage unchanged.
     */
    private static ForgeConfigSpec.DoubleValue multiplier(
        ForgeConfigSpec.Builder b,
        String key,
        double defaultValue
    ) {
        return number(b, key, defaultValue, 0.0, 10.0, "Damage multiplier; 1.0 means unchanged damage.");
    }

    /**
     * The 0–100 range is what ratio() relies on to produce values from 0 to 1.
     */
    private static ForgeConfigSpec.DoubleValue percent(
        ForgeConfigSpec.Builder b,
        String key,
        double defaultValue,
        String comment
    ) {
        return number(b, key, defaultValue, 0.0, 100.0, comment);
    }

    /**
     * The comment is attached to the value defined right after it, so comment and define must stay
     * in one chained call.
     */
    private static ForgeConfigSpec.DoubleValue number(
        ForgeConfigSpec.Builder b,
        String key,
        double defaultValue,
        double min,
        double max,
        String comment
    ) {
        return b.comment(comment).defineInRange(key, defaultValue, min, max);
    }

    /**
     * Converts seconds to ticks at 20 per second with Math.round, then floors at 0. For example,
     * 1.25 s gives 25 ticks and 4.3 s gives 86 ticks. The largest range maximum, 600 s, gives
     * 12000 ticks, which fits the int cast.
     */
    private static int ticks(ForgeConfigSpec.DoubleValue seconds) {
        return Math.max(0, (int) Math.round(read(seconds) * 20.0));
    }

    /**
     * Narrows to float because most damage and multiplier getters return float.
     */
    private static float value(ForgeConfigSpec.DoubleValue value) {
        return read(value).floatValue();
    }

    /**
     * Falls back to the declared default when get() throws IllegalStateException, so getters
     * return a usable number instead of propagating the exception. The migration methods do not
     * use this fallback.
     */
    private static Double read(ForgeConfigSpec.DoubleValue value) {
        try { return value.get(); } catch (IllegalStateException ignored) { return value.getDefault(); }
    }

    /**
     * Same fallback as the Double overload, for the integer tunables.
     */
    private static Integer read(ForgeConfigSpec.IntValue value) {
        try { return value.get(); } catch (IllegalStateException ignored) { return value.getDefault(); }
    }

    /**
     * Float division by 100, so a stored 30 gives 0.3.
     */
    private static float ratio(ForgeConfigSpec.DoubleValue percent) {
        return value(percent) / 100.0F;
    }

    /**
     * Integer division of the total recharge ticks by 100, floored at 1. For example, 40 s gives
     * 800 ticks and an interval of 8, while 1 s gives 20 / 100 = 0, which is raised to 1.
     */
    public static int gravitonRechargeIntervalTicks() {
        return Math.max(1, ticks(GRAVITON_RECHARGE_SECONDS) / 100);
    }

    public static int gravitonCooldownTicks() {
        return ticks(GRAVITON_COOLDOWN_SECONDS);
    }

    public static double gravitonRadius() {
        return read(GRAVITON_RADIUS);
    }

    public static float gravitonMinDamage() {
        return value(GRAVITON_MIN_DAMAGE);
    }

    /**
     * Reads the minimum through its own getter and returns whichever is larger. If the file holds
     * min 22 and max 12, both getters return 22.
     */
    public static float gravitonMaxDamage() {
        return Math.max(gravitonMinDamage(), value(GRAVITON_MAX_DAMAGE));
    }

    public static float gravitonResistantDamage() {
        return value(GRAVITON_RESISTANT_DAMAGE);
    }

    /**
     * The floor of 1 prevents a zero-tick activation even if rounding ever produced 0.
     */
    public static int gravitonHoverActivationTicks() {
        return Math.max(1, ticks(GRAVITON_HOVER_ACTIVATION_SECONDS));
    }

    public static int forgeActiveTicks() {
        return Math.max(1, ticks(FORGE_ACTIVE_SECONDS));
    }

    /**
     * Unlike the active duration, this may return 0, meaning no cooldown.
     */
    public static int forgeCooldownTicks() {
        return ticks(FORGE_COOLDOWN_SECONDS);
    }

    public static float forgeOpeningMultiplier() {
        return value(FORGE_OPENING_MULTIPLIER);
    }

    public static float forgeBuildupMultiplier() {
        return value(FORGE_BUILDUP_MULTIPLIER);
    }

    public static float forgePeakMultiplier() {
        return value(FORGE_PEAK_MULTIPLIER);
    }

    public static float forgeFinisherMultiplier() {
        return value(FORGE_FINISHER_MULTIPLIER);
    }

    public static float forgeWaveDamage() {
        return value(FORGE_WAVE_DAMAGE);
    }

    public static double forgeWaveRadius() {
        return read(FORGE_WAVE_RADIUS);
    }

    /**
     * Returns the penalty with its sign flipped, so the default 6 armor points comes back as -6.0.
     */
    public static double forgeRecoveryArmorPenalty() {
        return -read(FORGE_RECOVERY_ARMOR_PENALTY);
    }

    public static float symbioteAdaptiveReduction() {
        return ratio(SYMBIOTE_ADAPTIVE_REDUCTION);
    }

    public static float symbioteGuardHealthRatio() {
        return ratio(SYMBIOTE_GUARD_HEALTH_PERCENT);
    }

    public static int symbioteGuardCooldownTicks() {
        return ticks(SYMBIOTE_GUARD_COOLDOWN_SECONDS);
    }

    /**
     * Floored at 20 ticks. The default 4.3 s gives 86 ticks.
     */
    public static int symbioteAssaultTicks() {
        return Math.max(20, ticks(SYMBIOTE_ASSAULT_SECONDS));
    }

    /**
     * Spreads the strikes after firstStrikeTick over the remaining assault ticks and leaves a
     * 5-tick margin at the end. For example, 86 ticks, 8 strikes and a first strike at tick 3 give
     * (86 − 3 − 5) / 7 = 11. The divisor is at least 1 when there are 0 or 1 strikes, and a
     * negative result is raised to 1.
     */
    public static int symbioteStrikeIntervalTicks(int strikeCount, int firstStrikeTick) {
        return Math.max(1, (symbioteAssaultTicks() - firstStrikeTick - 5) / Math.max(1, strikeCount - 1));
    }

    public static int symbioteAssaultCooldownTicks() {
        return ticks(SYMBIOTE_ASSAULT_COOLDOWN_SECONDS);
    }

    public static double symbioteAssaultRange() {
        return read(SYMBIOTE_ASSAULT_RANGE);
    }

    public static float symbioteBaseDamage() {
        return value(SYMBIOTE_BASE_DAMAGE);
    }

    public static float symbioteMaxDamage() {
        return Math.max(symbioteBaseDamage(), value(SYMBIOTE_MAX_DAMAGE));
    }

    public static float symbioteExecuteHealthRatio() {
        return ratio(SYMBIOTE_EXECUTE_HEALTH_PERCENT);
    }

    public static float symbioteExecuteMultiplier() {
        return value(SYMBIOTE_EXECUTE_MULTIPLIER);
    }

    /**
     * Rounds the per-tick drain up, so a full reserve never lasts longer than the configured time.
     * For example, a reserve of 1000 over 300 ticks gives ceil(3.33) = 4 per tick, which empties
     * it in 250 ticks. The result is at least 1 even for a reserve of 0.
     */
    public static int judgeBeamDrainPerTick(int maximumEnergy) {
        return Math.max(1, (int) Math.ceil((double) maximumEnergy / Math.max(1, ticks(JUDGE_BEAM_SECONDS))));
    }

    public static int judgeRechargeDelayTicks() {
        return ticks(JUDGE_RECHARGE_DELAY_SECONDS);
    }

    /**
     * First counts how many caller-sized intervals fit in the full-recharge time, then rounds the
     * per-interval gain up. For example, 45 s is 900 ticks; with a 20-tick interval that is 45
     * intervals, and a reserve of 1000 gives ceil(22.2) = 23. An interval longer than the whole
     * recharge time still counts as one interval.
     */
    public static int judgeRechargePerInterval(int maximumEnergy, int intervalTicks) {
        int intervals = Math.max(1, ticks(JUDGE_FULL_RECHARGE_SECONDS) / Math.max(1, intervalTicks));
        return Math.max(1, (int) Math.ceil((double) maximumEnergy / intervals));
    }

    public static double judgeRange() {
        return read(JUDGE_RANGE);
    }

    public static float judgeInitialDamage() {
        return value(JUDGE_INITIAL_DAMAGE);
    }

    public static float judgeFocusedDamage() {
        return value(JUDGE_FOCUSED_DAMAGE);
    }

    public static float judgeMaxDamage() {
        return value(JUDGE_MAX_DAMAGE);
    }

    public static float judgeBossMaxDamage() {
        return value(JUDGE_BOSS_MAX_DAMAGE);
    }

    /**
     * Floored at one tick. The default 30 s gives 600 ticks.
     */
    public static int kingActiveTicks() {
        return Math.max(1, ticks(KING_ACTIVE_SECONDS));
    }

    /**
     * Must run after the config is loaded, because it calls get() and set() without the read()
     * fallback. Each listed value that still equals an earlier shipped default is replaced with
     * the current default, and custom values are left alone. The sibling class then migrates its
     * own values, and the revision is written last, before saving, so the whole pass is skipped
     * from then on.
     */
    public static void migrateBalanceDefaults() {
        if (BALANCE_DEFAULTS_REVISION.get() >= 1) return;
        migrateDefault(SYMBIOTE_BASE_DAMAGE, 8.0);
        migrateDefault(SYMBIOTE_MAX_DAMAGE, 12.0);
        migrateDefault(JUDGE_INITIAL_DAMAGE, 7.0);
        migrateDefault(JUDGE_FOCUSED_DAMAGE, 9.0);
        migrateDefault(JUDGE_MAX_DAMAGE, 12.5);
        migrateDefault(JUDGE_BOSS_MAX_DAMAGE, 10.0);
        migrateDefault(JUGGERNAUT_DAMAGE_PER_SHOT, 2.5);
        migrateDefault(TARAN_MIN_DAMAGE, 12.0);
        migrateDefault(TARAN_MAX_DAMAGE, 22.0);
        migrateDefault(TARAN_MIN_SPLASH_DAMAGE, 3.0);
        migrateDefault(TARAN_MAX_SPLASH_DAMAGE, 6.0);
        migrateDefault(TITAN_PUNCH_DAMAGE, 20.0);
        migrateDefault(BRAWLER_BOTTLE_DIRECT_DAMAGE, 22.0);
        migrateDefault(BRAWLER_BOTTLE_SHARD_DAMAGE, 7.0);
        BerserkerConfig.migrateBalanceDefaults();
        BALANCE_DEFAULTS_REVISION.set(1);
        SPEC.save();
    }

    /**
     * Uses an exact Double.compare, so a stored 8.0001 does not match an old default of 8.0 and is
     * kept. It is package-private, so other classes in this package can call it.
     */
    static void migrateDefault(ForgeConfigSpec.DoubleValue value, double oldDefault) {
        if (Double.compare(value.get(), oldDefault) == 0) value.set(value.getDefault());
    }

    /**
     * Runs once per config file: the revision is set to 1 and saved even when the duration was
     * already custom and was left untouched.
     */
    public static void migrateRetinueDefault() {
        if (KING_DEFAULTS_REVISION.get() >= 1) return;
        // Writes the literal 30.0 rather than getDefault(); this matches the default currently
        // declared for the duration.
        if (Double.compare(KING_ACTIVE_SECONDS.get(), 12.0) == 0) KING_ACTIVE_SECONDS.set(30.0);
        KING_DEFAULTS_REVISION.set(1);
        SPEC.save();
    }

    public static int kingFullRechargeTicks() {
        return Math.max(1, ticks(KING_FULL_RECHARGE_SECONDS));
    }

    /**
     * Returned without conversion; the defined 1–20 range keeps it a positive multiplier.
     */
    public static int kingThroneRechargeMultiplier() {
        return read(KING_THRONE_RECHARGE_MULTIPLIER);
    }

    public static float juggernautDamagePerShot() {
        return value(JUGGERNAUT_DAMAGE_PER_SHOT);
    }

    public static double juggernautRange() {
        return read(JUGGERNAUT_RANGE);
    }

    public static int juggernautFireToOverheatTicks() {
        return Math.max(1, ticks(JUGGERNAUT_FIRE_TO_OVERHEAT_SECONDS));
    }

    /**
     * Divides the overheat window by the caller's fire interval. For example, 15 s is 300 ticks;
     * at one shot every 2 ticks that gives 150 shots. An interval of 0 or less is treated as 1,
     * and the result is at least 1.
     */
    public static int juggernautShotsToOverheat(int fireIntervalTicks) {
        return Math.max(1, juggernautFireToOverheatTicks() / Math.max(1, fireIntervalTicks));
    }

    public static int juggernautCoolingDelayTicks() {
        return ticks(JUGGERNAUT_COOLING_DELAY_SECONDS);
    }

    public static int juggernautPassiveCoolingTicks() {
        return Math.max(1, ticks(JUGGERNAUT_PASSIVE_COOLING_SECONDS));
    }

    public static int juggernautOverheatRecoveryTicks() {
        return Math.max(1, ticks(JUGGERNAUT_OVERHEAT_RECOVERY_SECONDS));
    }

    /**
     * May be 0, which the 0 s lower bound allows.
     */
    public static int juggernautRedeployTicks() {
        return ticks(JUGGERNAUT_REDEPLOY_SECONDS);
    }

    /**
     * Turns the reduction into a damage multiplier: 1 minus 0.20 gives 0.8, and a 100 percent
     * setting gives 0.
     */
    public static float juggernautBracedDamageMultiplier() {
        return 1.0F - ratio(JUGGERNAUT_BRACED_REDUCTION);
    }

    public static int taranCooldownTicks() {
        return ticks(TARAN_COOLDOWN_SECONDS);
    }

    public static double taranMinDamage() {
        return read(TARAN_MIN_DAMAGE);
    }

    public static double taranMaxDamage() {
        // Compares against the already-read minimum, so the returned pair is always ordered even
        // if the file stores them the wrong way round.
        return Math.max(taranMinDamage(), read(TARAN_MAX_DAMAGE));
    }

    public static double taranMinSplashDamage() {
        return read(TARAN_MIN_SPLASH_DAMAGE);
    }

    public static double taranMaxSplashDamage() {
        return Math.max(taranMinSplashDamage(), read(TARAN_MAX_SPLASH_DAMAGE));
    }

    public static double taranFullPowerDistance() {
        // Returned in blocks as stored; the range keeps it between 1.01 and 13.
        return read(TARAN_FULL_POWER_DISTANCE);
    }

    public static double taranDashSpeed() {
        return read(TARAN_DASH_SPEED);
    }

    public static double taranMinKnockback() {
        return read(TARAN_MIN_KNOCKBACK);
    }

    public static double taranMaxKnockback() {
        return Math.max(taranMinKnockback(), read(TARAN_MAX_KNOCKBACK));
    }

    public static double taranMinSplashKnockback() {
        return read(TARAN_MIN_SPLASH_KNOCKBACK);
    }

    public static double taranMaxSplashKnockback() {
        return Math.max(taranMinSplashKnockback(), read(TARAN_MAX_SPLASH_KNOCKBACK));
    }

    /**
     * The 0.5 s default gives 10 ticks; the miss recovery of 0.3 s gives 6.
     */
    public static int taranHitRecoveryTicks() {
        return ticks(TARAN_HIT_RECOVERY_SECONDS);
    }

    public static int taranMissRecoveryTicks() {
        return ticks(TARAN_MISS_RECOVERY_SECONDS);
    }

    public static int taranBlockedRecoveryTicks() {
        return ticks(TARAN_BLOCKED_RECOVERY_SECONDS);
    }

    public static float taranWindupDamageMultiplier() {
        return 1.0F - ratio(TARAN_WINDUP_REDUCTION);
    }

    public static float taranDashDamageMultiplier() {
        return 1.0F - ratio(TARAN_DASH_REDUCTION);
    }

    public static int titanActiveTicks() {
        return Math.max(1, ticks(TITAN_ACTIVE_SECONDS));
    }

    public static int titanCooldownTicks() {
        return ticks(TITAN_COOLDOWN_SECONDS);
    }

    /**
     * Caps the minimum cooldown at the full cooldown. With 20 s and 8 s this returns 160 ticks; if
     * the minimum were set to 30 s it would return the full 400.
     */
    public static int titanMinimumCooldownTicks() {
        return Math.min(titanCooldownTicks(), ticks(TITAN_MINIMUM_COOLDOWN_SECONDS));
    }

    public static float titanMovementMultiplier() {
        return 1.0F - ratio(TITAN_MOVEMENT_REDUCTION);
    }

    /**
     * Returned as a plain 0–1 ratio (20 gives 0.2), unlike the movement and fall values, which are
     * returned as 1 minus the ratio.
     */
    public static float titanDamageReduction() {
        return ratio(TITAN_DAMAGE_REDUCTION);
    }

    public static float titanKnockbackResistanceBonus() {
        return ratio(TITAN_KNOCKBACK_RESISTANCE_BONUS);
    }

    /**
     * The default 50 percent gives a fall-damage multiplier of 0.5.
     */
    public static float titanFallDamageMultiplier() {
        return 1.0F - ratio(TITAN_FALL_DAMAGE_REDUCTION);
    }

    public static float titanPunchDamage() {
        return value(TITAN_PUNCH_DAMAGE);
    }

    public static float titanPunchSplashDamage() {
        return value(TITAN_PUNCH_SPLASH_DAMAGE);
    }

    public static double titanGrabRange() {
        return read(TITAN_GRAB_RANGE);
    }

    /**
     * The default 3 s gives 60 ticks; the player hold default of 1.25 s gives 25.
     */
    public static int titanMobHoldTicks() {
        return Math.max(1, ticks(TITAN_MOB_HOLD_SECONDS));
    }

    public static int titanPlayerHoldTicks() {
        return Math.max(1, ticks(TITAN_PLAYER_HOLD_SECONDS));
    }

    /**
     * May be 0, which would leave no immunity period after release.
     */
    public static int titanGrabImmunityTicks() {
        return ticks(TITAN_GRAB_IMMUNITY_SECONDS);
    }

    public static float titanThrowDamage() {
        return value(TITAN_THROW_DAMAGE);
    }

    public static float titanThrowCollisionDamage() {
        return value(TITAN_THROW_COLLISION_DAMAGE);
    }

    public static float titanSlamDamage() {
        return value(TITAN_SLAM_DAMAGE);
    }

    public static double titanSlamRadius() {
        return read(TITAN_SLAM_RADIUS);
    }

    public static float titanShoveDamage() {
        return value(TITAN_SHOVE_DAMAGE);
    }

    public static float brawlerBottleDirectDamage() {
        return value(BRAWLER_BOTTLE_DIRECT_DAMAGE);
    }

    public static float brawlerBottleShardDamage() {
        return value(BRAWLER_BOTTLE_SHARD_DAMAGE);
    }

    public static double brawlerBottleShardRadius() {
        return read(BRAWLER_BOTTLE_SHARD_RADIUS);
    }

    /**
     * Floored at one tick; the refill cooldown below may be 0.
     */
    public static int brawlerThrowWindowTicks() {
        return Math.max(1, ticks(BRAWLER_THROW_WINDOW_SECONDS));
    }

    public static int brawlerBottleCooldownTicks() {
        return ticks(BRAWLER_BOTTLE_COOLDOWN_SECONDS);
    }

    /**
     * Double division, so the default 5 gives 0.05 per drink.
     */
    public static double brawlerDrinkSpeedPerStack() {
        return read(BRAWLER_DRINK_SPEED_PERCENT) / 100.0;
    }

    /**
     * The default 6 s gives 120 ticks per stack.
     */
    public static int brawlerDrinkTicksPerStack() {
        return Math.max(1, ticks(BRAWLER_DRINK_SECONDS_PER_STACK));
    }

    /**
     * Private constructor; the class exposes only static members and is never instantiated.
     */
    private AegisConfig() {}
}
