/*
 * Turns a stream of state updates plus a local per-tick countdown into bit-flag sound cues (START
 * 1, SWING 2, END 4). accept refreshes the countdown and attack data and may return START, while
 * tick counts down between updates, returns SWING two ticks after a young attack and END when the
 * time runs out. Forty ticks without an update clear the timeline with no END cue.
 */
package dev.mivaren.client;

/** Turns authoritative state updates into start, swing and end sound cues. */
public final class AuraSoundTimeline {
    public static final int START = 1, SWING = 2, END = 4;
    private boolean active, swingPending;
    private int remaining, stale, serial, variant, attackAge = -1;

    public int accept(int remaining, int startup, int attackAge, int serial, int variant) {
        if (remaining <= 0) return end();
        boolean entering = !active;
        // START fires only on the step into active, with remaining at least 196 and a positive
        // startup; joining a sequence at remaining 150 enters silently.
        int cue = entering && remaining >= 196 && startup > 0 ? START : 0;
        active = true; this.remaining = remaining; stale = 0;
        if (entering || this.serial != serial) {
            this.serial = serial; this.variant = variant; this.attackAge = attackAge;
            // For example, an attack accepted at age 0 swings on the second tick, and one accepted
            // at age 3 swings on the first.
            swingPending = attackAge >= 0 && attackAge < 4;
        }
        return cue;
    }

    public int tick() {
        if (!active) return 0;
        // stale is reset by every accept, so only a gap in updates reaches 40.
        if (++stale >= 40) { clear(); return 0; }
        if (--remaining <= 0) return end();
        if (attackAge >= 0) attackAge++;
        if (swingPending && attackAge >= 2) { swingPending = false; return SWING; }
        return 0;
    }

    /**
     * wasActive makes repeated zero-remaining updates produce a single END.
     */
    private int end() { boolean wasActive = active; clear(); return wasActive ? END : 0; }
    public void clear() { active = false; swingPending = false; attackAge = -1; }
    public boolean active() { return active; }
    public int variant() { return variant; }
}
