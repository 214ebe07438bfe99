/*
 * Turns a change in mount progress into a bit set of sound cues: rising progress past 0.16 gives
 * DRAW and past 0.74 gives RELEASE, while falling progress past 0.90 gives STOW and past 0.74
 * gives LATCH. ImpactLimiter separately throttles impacts by game time.
 */
package dev.mivaren.mechanic;

/** Classifies the foley cues crossed between two progress values. */
public final class JuggernautFoley {
    public static final int DRAW = 1;
    public static final int RELEASE = 1 << 1;
    public static final int STOW = 1 << 2;
    public static final int LATCH = 1 << 3;
    public static final float MOUNT_CONTACT = 0.74F;
    private JuggernautFoley() {}

    public static int cues(float before, float after) {
        // Example: rising from 0.10 to 0.80 crosses both marks and returns DRAW | RELEASE = 3.
        // Equal values take the falling branch and return 0.
        if (after > before) {
            return (before < .16F && after >= .16F ? DRAW : 0)
                    | (before < MOUNT_CONTACT && after >= MOUNT_CONTACT ? RELEASE : 0);
        }
        return (before > .90F && after <= .90F ? STOW : 0)
                | (before > MOUNT_CONTACT && after <= MOUNT_CONTACT ? LATCH : 0);
    }

    /** At most one mechanical impact per three ticks. */
    public static final class ImpactLimiter {
        private long last = Long.MIN_VALUE;

        public boolean take(long time) {
            // With last at 10, times 11 and 12 are refused and 13 is accepted. A time earlier than
            // last, such as after a clock reset, is always accepted.
            if (last != Long.MIN_VALUE && time >= last && time - last < 3L) return false;
            last = time;
            return true;
        }

        public void reset() { last = Long.MIN_VALUE; }
    }
}
