package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;

/**
 * Tick timings of the hammer ridge animation, shared by simulation and
 * renderer.
 */
public final class HammerRidgeTimeline {
    public static final int WINDUP_END = 10;
    public static final int CONTACT = 13;
    public static final int FOLLOW_END = 23;
    public static final int END = 36;

    /**
     * Start and peak of the post-contact press.
     */
    public static final int PRESS_START = 15;
    public static final int PRESS_END = 18;

    /**
     * Recall sources are encoded as -1000 - age, so any value at or below -1000 is one and cannot
     * collide with non-negative sources.
     */
    private static final int RECALL_SOURCE_BASE = -1000;

    /**
     * The age is clamped to 0..36, so the encoding is -1000 to -1036.
     */
    public static int recallSource(int age) {
        return RECALL_SOURCE_BASE - MathCompat.clamp(age, 0, END);
    }

    public static boolean isRecallSource(int source) {
        return source <= RECALL_SOURCE_BASE;
    }

    /**
     * Reverses recallSource; for example -1013 gives 13.
     */
    public static int recalledAge(int source) {
        return MathCompat.clamp(RECALL_SOURCE_BASE - source, 0, END);
    }

    private HammerRidgeTimeline() {}
}
