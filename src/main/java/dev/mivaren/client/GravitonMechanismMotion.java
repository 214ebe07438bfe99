/*
 * Pure functions that turn field, hover and slam levels into rotor angle, forearm travel and vane
 * rotation. Each level is clamped to 0..1, and a non-finite level counts as 0.
 */
package dev.mivaren.client;

public final class GravitonMechanismMotion
{
    private static final float TWO_PI = (float)(Math.PI * 2.0);

    private GravitonMechanismMotion() {}

    public static float advanceRotor(float angle, float deltaTicks, float field, float hover, float slam)
    {
        // A non-finite or non-positive step, or one over 4 ticks, leaves the angle unchanged.
        if (!Float.isFinite(deltaTicks) || deltaTicks <= 0.0F || deltaTicks > 4.0F) return angle;
        // Full field with no hover or slam gives 0.044 rad per tick, and full slam cuts any speed
        // to 30%.
        float speed = (0.012F + 0.032F * unit(field) + 0.014F * unit(hover)) * (1.0F - 0.7F * unit(slam));
        float next = (angle + deltaTicks * speed) % TWO_PI;
        return next < 0.0F ? next + TWO_PI : next;
    }

    public static float forearmTravel(float field, float slam)
    {
        return 0.4F * unit(field) * (1.0F - 0.55F * unit(slam));
    }

    public static float vaneRotation(float hover)
    {
        return 0.62F * unit(hover);
    }

    private static float unit(float value)
    {
        return Float.isFinite(value) ? Math.max(0.0F, Math.min(1.0F, value)) : 0.0F;
    }
}
