/*
 * Pure formulas for the juggernaut weapon: a stabilization counter that climbs one per tick up to
 * 16 and resets to 0 when not eligible, and heat that rises 1/150 per shot with a cap at 1.0.
 * Spread grows with heat and speed and shrinks with stabilization, and a front-arc test covers 60
 * degrees either side of the weapon's facing.
 */
package dev.mivaren.mechanic;

/** Juggernaut weapon-state formulas. */
public final class JuggernautBalance {
    public static final int STABILIZATION_TICKS = 16;
    public static final int SHOTS_TO_OVERHEAT = 150;
    public static final int CONTINUOUS_FIRE_TO_OVERHEAT_TICKS = 300;
    public static final int PASSIVE_COOLING_DELAY_TICKS = 160;
    public static final int PASSIVE_COOLING_TICKS = 400;
    public static final int OVERHEAT_RECOVERY_TICKS = 800;
    public static final int REDEPLOY_COOLDOWN_TICKS = 40;
    public static final double MOBILE_SPREAD_MULTIPLIER = 1.0;
    public static final double BRACED_SPREAD_MULTIPLIER = 0.6;
    public static final double FRONT_ARC_COSINE = 0.5;

    private JuggernautBalance() {}

    public static int advanceStabilization(int ticks, boolean eligible) {
        return eligible ? Math.min(STABILIZATION_TICKS, ticks + 1) : 0;
    }

    public static float heatAfterShot(float currentHeat) {
        return Math.min(1.0F, currentHeat + 1.0F / SHOTS_TO_OVERHEAT);
    }

    public static float stabilizationProgress(int ticks) {
        return Math.max(0.0F, Math.min(1.0F, ticks / (float) STABILIZATION_TICKS));
    }

    /**
     * Spread in degrees from heat and horizontal speed; full stabilization
     * narrows it down to the braced multiplier.
     */
    public static double spreadDegrees(double heat, double horizontalSpeed,
            double stabilization) {
        // Speed saturates at 0.2. Example: heat 0.5 and speed 0.1 give 0.32 + 1.075 + 0.425 = 1.82
        // degrees, and full stabilization scales that by 0.6 to about 1.09.
        double dynamic = 0.32
                + clamp01(heat) * 2.15
                + Math.min(1.0, Math.max(0.0, horizontalSpeed) * 5.0) * 0.85;
        double progress = clamp01(stabilization);
        double max = BRACED_SPREAD_MULTIPLIER;
        return dynamic * (1.0 + progress * (max - 1.0));
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /** Whether a horizontal source direction lies within the weapon's front arc. */
    public static boolean isWithinFrontArc(float weaponYawDegrees, double sourceDx,
                                            double sourceDz) {
        double sourceLength = Math.sqrt(sourceDx * sourceDx + sourceDz * sourceDz);
        if (sourceLength < 1.0E-6) return false;
        double yaw = Math.toRadians(weaponYawDegrees);
        // Forward vector for this yaw convention: yaw 0 points to +z and yaw 90 to -x.
        double weaponX = -Math.sin(yaw);
        double weaponZ = Math.cos(yaw);
        double dot = weaponX * sourceDx / sourceLength + weaponZ * sourceDz / sourceLength;
        // A cosine of 0.5 is 60 degrees, and the tiny slack keeps exactly 60 degrees inside.
        // Example: yaw 0 with source (1, 1) gives dot 0.707, which is inside.
        return dot >= FRONT_ARC_COSINE - 1.0E-9;
    }
}
