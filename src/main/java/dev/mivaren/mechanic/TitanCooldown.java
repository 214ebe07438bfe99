package dev.mivaren.mechanic;

/** Deadlines live in milliseconds while durations are expressed in Minecraft ticks. */
final class TitanCooldown {
    static final long MILLIS_PER_TICK = 50L;

    private TitanCooldown() {}

    static long deadline(long nowMillis, int ticks) {
        // Zero or negative ticks give 0, the "no deadline" value; e.g. 3 ticks from 1000 ms gives
        // 1150.
        return ticks <= 0 ? 0L : nowMillis + ticks * MILLIS_PER_TICK;
    }

    static long clampDeadline(long nowMillis, long deadlineMillis, int maximumTicks) {
        // Expired deadlines collapse to 0, and no deadline may sit more than maximumTicks past
        // now.
        if (deadlineMillis <= nowMillis || maximumTicks <= 0) return 0L;
        return Math.min(deadlineMillis, deadline(nowMillis, maximumTicks));
    }

    /** Rounds the remaining milliseconds up to whole ticks. */
    static int remainingTicks(long nowMillis, long deadlineMillis, int maximumTicks) {
        long clamped = clampDeadline(nowMillis, deadlineMillis, maximumTicks);
        if (clamped == 0L) return 0;
        long remainingMillis = clamped - nowMillis;
        // Ceiling division: 51 ms remaining counts as 2 ticks, 50 ms as 1.
        return (int) Math.min(maximumTicks, (remainingMillis + MILLIS_PER_TICK - 1L) / MILLIS_PER_TICK);
    }
}
