/*
 * Times one hit marker from static state: accept restarts it and records whether it was a kill,
 * and current reports visibility and a 0..1 progress from elapsed nanoTime.
 */
package dev.mivaren.client;

import net.minecraft.util.Mth;

/** Client-side hit marker timing; kills show the marker longer than plain hits. */
public final class JuggernautHitMarker {
    private static final long HIT_DURATION_NANOS = 230_000_000L;
    private static final long KILL_DURATION_NANOS = 390_000_000L;
    /**
     * Long.MIN_VALUE means no hit has been accepted yet.
     */
    private static long startedAtNanos = Long.MIN_VALUE;
    private static boolean killed;

    private JuggernautHitMarker() {
    }

    public static void accept(boolean wasKilled) {
        startedAtNanos = System.nanoTime();
        killed = wasKilled;
    }

    public static Marker current() {
        if (startedAtNanos == Long.MIN_VALUE) {
            return Marker.HIDDEN;
        }
        long duration = killed ? KILL_DURATION_NANOS : HIT_DURATION_NANOS;
        // Elapsed time over duration, e.g. 115 ms into a plain hit gives 0.5; the marker hides
        // once this reaches 1.
        float progress = Mth.m_14036_((float) (System.nanoTime() - startedAtNanos) / duration, 0.0F, 1.0F);
        if (progress >= 1.0F) {
            return Marker.HIDDEN;
        }
        return new Marker(true, killed, progress);
    }

    public record Marker(boolean visible, boolean killed, float progress) {
        private static final Marker HIDDEN = new Marker(false, false, 1.0F);
    }
}
