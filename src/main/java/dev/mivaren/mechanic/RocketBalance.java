/*
 * Rocket damage numbers, with linear splash falloff and a scale that caps total splash damage at
 * SPLASH_BUDGET.
 */
package dev.mivaren.mechanic;

public final class RocketBalance {
    public static final float DIRECT = 40.0F;
    public static final float SPLASH = 16.0F;
    public static final float SPLASH_BUDGET = 48.0F;
    public static final double RADIUS = 3.0;

    public static float splash(double distance) {
        // Gives 16 at distance 0, 8 at 1.5 and 0 at 3 or more; a negative distance counts as 0.
        return (float) (SPLASH * Math.max(0.0, 1.0 - Math.max(0.0, distance) / RADIUS));
    }

    public static float crowdScale(float requested) {
        // A request of 96 gives 0.5, which brings the total back to 48.
        return requested <= SPLASH_BUDGET ? 1.0F : SPLASH_BUDGET / requested;
    }

    private RocketBalance() {
    }

}
