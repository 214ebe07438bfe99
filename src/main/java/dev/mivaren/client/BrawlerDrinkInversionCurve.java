/*
 * Maps an effect's age to a strength from 0 to 1: a 3-tick smoothstep rise from the starting
 * strength, a 20-tick hold at 1, then a 7-tick smoothstep fall to 0 at 30 ticks.
 */
package dev.mivaren.client;

public final class BrawlerDrinkInversionCurve {
    public static final float FADE_IN_TICKS = 3.0F;
    public static final float HOLD_TICKS = 20.0F;
    public static final float FADE_OUT_TICKS = 7.0F;
    public static final float DURATION_TICKS = FADE_IN_TICKS + HOLD_TICKS + FADE_OUT_TICKS;

    private BrawlerDrinkInversionCurve() {}

    public static float strength(float ageTicks, float startingStrength) {
        // Non-finite, negative or 30-and-over ages give 0, which is how an unset start of negative
        // infinity reads as no effect.
        if (!Float.isFinite(ageTicks) || ageTicks < 0.0F || ageTicks >= DURATION_TICKS) return 0.0F;
        float start = Float.isFinite(startingStrength) ? Math.max(0.0F, Math.min(1.0F, startingStrength)) : 0.0F;
        // For example, start 0.5 at age 1.5 gives smooth(0.5) = 0.5, so 0.5 + 0.5 × 0.5 = 0.75.
        if (ageTicks < FADE_IN_TICKS) return start + (1.0F - start) * smooth(ageTicks / FADE_IN_TICKS);
        if (ageTicks <= FADE_IN_TICKS + HOLD_TICKS) return 1.0F;
        return 1.0F - smooth((ageTicks - FADE_IN_TICKS - HOLD_TICKS) / FADE_OUT_TICKS);
    }

    private static float smooth(float time) {
        return time * time * (3.0F - 2.0F * time);
    }
}
