/*
 * Exposes the dash settings read from AegisConfig, and maps a dash power value onto configured
 * minimum and maximum damage and knockback. Primary values apply to the struck target and
 * secondary values to the splash. Each pair is blended with a clamped linear interpolation, so
 * power outside 0 to 1 never goes beyond the configured bounds.
 */
package dev.mivaren.taran;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.config.AegisConfig;

public final class TaranConfig {
    public static int cooldownTicks() { return AegisConfig.taranCooldownTicks(); }
    public static double speed() { return AegisConfig.taranDashSpeed(); }
    public static double fullPowerDistance() { return AegisConfig.taranFullPowerDistance(); }
    public static int hitRecoveryTicks() { return AegisConfig.taranHitRecoveryTicks(); }
    public static int missRecoveryTicks() { return AegisConfig.taranMissRecoveryTicks(); }
    public static int blockedRecoveryTicks() { return AegisConfig.taranBlockedRecoveryTicks(); }

    public static double primaryDamage(float power) { return lerp(AegisConfig.taranMinDamage(), AegisConfig.taranMaxDamage(), power); }
    public static double secondaryDamage(float power) { return lerp(AegisConfig.taranMinSplashDamage(), AegisConfig.taranMaxSplashDamage(), power); }
    public static double primaryKnockback(float power) { return lerp(AegisConfig.taranMinKnockback(), AegisConfig.taranMaxKnockback(), power); }
    public static double secondaryKnockback(float power) { return lerp(AegisConfig.taranMinSplashKnockback(), AegisConfig.taranMaxSplashKnockback(), power); }

    /**
     * Power is clamped to [0, 1] before blending. For example, with start 4 and end 10, power 0.5
     * gives 4 + 6 * 0.5 = 7, and power 1.5 is clamped to 1 and gives 10.
     */
    private static double lerp(double start, double end, float amount) { return start + (end - start) * MathCompat.clamp(amount, 0F, 1F); }
    private TaranConfig() {}
}
