/*
 * Fixed per-phase defense rules: damageMultiplier gives 0.75 in WINDUP, 0.65 in DASH and 1
 * otherwise, and locksKnockback holds in just those two phases.
 */
package dev.mivaren.taran.combat;

public final class TaranDefense {
    public static final float WINDUP_DAMAGE_REDUCTION = .25F;
    public static final float DASH_DAMAGE_REDUCTION = .35F;

    public static float damageMultiplier(final int phase) {
        return switch (phase) {
            case TaranCharge.WINDUP -> 1.0F - WINDUP_DAMAGE_REDUCTION;
            case TaranCharge.DASH -> 1.0F - DASH_DAMAGE_REDUCTION;
            default -> 1.0F;
        };
    }

    public static boolean locksKnockback(final int phase) {
        return phase == TaranCharge.WINDUP || phase == TaranCharge.DASH;
    }

    private TaranDefense() { }
}
