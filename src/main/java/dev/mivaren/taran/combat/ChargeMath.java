/*
 * Turns distance into a charge power that rises linearly from 0 at distance 1 to 1 at
 * fullPowerDistance, clamped outside that range.
 */
package dev.mivaren.taran.combat;

import dev.mivaren.backport.MathCompat;

public final class ChargeMath {
    private ChargeMath() {}

    public static float power(double distance, double fullPowerDistance) {
        return (float) MathCompat.clamp((distance - 1.0) / Math.max(0.01, fullPowerDistance - 1.0), 0.0, 1.0);
    }
}
