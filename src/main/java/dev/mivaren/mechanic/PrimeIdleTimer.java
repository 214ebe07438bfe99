/*
 * Counts one player's idle rest in ticks. DELAY eligible ticks start it, progress rises by 1
 * toward RISE while resting and falls by 4 otherwise, and a settled full rest raises passivePulse
 * every PASSIVE_INTERVAL ticks. PrimeIdle calls tick() once per player tick and reads the getters
 * afterwards.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;

public final class PrimeIdleTimer {
    public static final int DELAY = 400;
    public static final int RISE = 32;
    public static final int LOWER = 8;
    public static final int PASSIVE_INTERVAL = 60;

    private int idle;
    private int progress;
    private int age;
    private int settledTicks;
    private boolean resting;
    private boolean passivePulse;

    /**
     * Returns true only when resting flipped. Example: idle reaches 400 on the 400th eligible
     * tick, and progress is already 1 on that same tick. Progress hits 32 after 32 ticks, and the
     * next tick is the first settled one, because beforeProgress must also be 32.
     */
    public boolean tick(boolean eligible) {
        boolean before = resting;
        int beforeProgress = progress;
        passivePulse = false;
        if (!eligible) {
            cancel();
        } else if (!resting && progress == 0 && ++idle >= DELAY) {
            resting = true;
            age = 0;
        }

        progress = MathCompat.clamp(progress + (resting ? 1 : -4), 0, RISE);
        if (progress > 0) age = Math.min(age + 1, 1_200_000);

        // Only a settled, fully risen rest counts toward the passive pulse.
        if (eligible && resting && beforeProgress == RISE && progress == RISE) {
            if (++settledTicks == PASSIVE_INTERVAL) {
                passivePulse = true;
                settledTicks = 0;
            }
        } else {
            settledTicks = 0;
        }

        return before != resting;
    }

    /**
     * Returns whether a rest was running. Progress and age are kept, so the pose lowers over later
     * ticks instead of snapping.
     */
    public boolean cancel() {
        boolean before = resting;
        idle = 0;
        resting = false;
        settledTicks = 0;
        passivePulse = false;
        return before;
    }

    public int idle() { return idle; }
    public int progress() { return progress; }
    public int age() { return age; }
    public boolean resting() { return resting; }
    public boolean passivePulse() { return passivePulse; }
}
