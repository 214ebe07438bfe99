/*
 * Integer codes for how a charge ended, numbered contiguously so a range check can validate them.
 */
package dev.mivaren.taran.combat;

public final class ChargeOutcome {
    public static final int NONE = 0;
    public static final int ENTITY_HIT = 1;
    public static final int BLOCKED = 2;
    public static final int MISS = 3;
    public static final int INTERRUPTED = 4;

    /**
     * Works only while the codes stay consecutive from NONE to INTERRUPTED.
     */
    public static boolean valid(int value) {
        return value >= NONE && value <= INTERRUPTED;
    }

    private ChargeOutcome() {
    }
}
