/*
 * Picks a call-out from a new count and the previous count, and keeps only the newest one. After a
 * short settle it releases that cue on a tick when the channel is not busy. A cue not released
 * within 40 ticks is dropped.
 */
package dev.mivaren.client;

/** Holds at most one pending call-out and releases it once the voice channel is free. */
public final class AuraAnnouncerQueue {
    public enum Cue {
        KILL("kill", 16), DOUBLE("double", 25), TRIPLE("triple", 28),
        DOMINATING("dominating", 23), RAMPAGE("rampage", 28),
        UNSTOPPABLE("unstoppable", 31), ANNIHILATION("annihilation", 35);

        public final String key;
        public final int durationTicks;
        Cue(String key, int durationTicks) { this.key = key; this.durationTicks = durationTicks; }
    }

    private Cue pending;
    private int pendingAge;
    private int settle;

    public void offer(int count, int previous) {
        if (count <= 0) { clear(); return; }
        // Crossing a multiple of ten (for example 9 to 10, or 19 to 20) wins first. Next, first
        // reaching six or more gives UNSTOPPABLE.
        Cue cue = count >= 10 && count / 10 > previous / 10 ? Cue.ANNIHILATION
                : count >= 6 && previous < 6 ? Cue.UNSTOPPABLE
                : switch (count) {
                    case 1 -> Cue.KILL;
                    case 2 -> Cue.DOUBLE;
                    case 3 -> Cue.TRIPLE;
                    case 4 -> Cue.DOMINATING;
                    case 5 -> Cue.RAMPAGE;
                    default -> null;
                };
        // Counts such as 7 after 6 get no cue and leave any pending cue in place.
        if (cue == null) return;
        pending = cue;
        pendingAge = 0;
        // settle is decremented before it is tested, so the earliest release is the third tick
        // after the offer.
        settle = 3;
    }

    public Cue tick(boolean busy) {
        if (pending == null) return null;
        // Expiry is checked before settling, so a cue held busy for 40 ticks is never released.
        if (++pendingAge > 40) { clear(); return null; }
        if (--settle > 0 || busy) return null;
        Cue cue = pending; clear(); return cue;
    }

    public void clear() { pending = null; settle = 0; pendingAge = 0; }
}
