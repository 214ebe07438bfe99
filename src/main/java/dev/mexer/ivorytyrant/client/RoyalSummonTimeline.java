/*
 * Turns snapshots of active state and remaining ticks into a pose sampled against a continuous
 * clock, freezing the gesture and fading it out on cancel.
 */
package dev.mexer.ivorytyrant.client;

public final class RoyalSummonTimeline {
    private boolean active;
    private double start;
    private double cancelled = Double.NaN;

    public void snapshot(boolean nextActive, int duration, int remaining, double now) {
        if (nextActive && !active) {
            // Backdates the start so a late join lands mid-gesture. Example: duration 24,
            // remaining 20 and now 100 give start 96.
            start = now - Math.max(0, duration - remaining);
            cancelled = Double.NaN;
        } else if (!nextActive && active) {
            cancel(now);
        }
        active = nextActive;
    }

    public void cancel(double now) {
        if (Double.isNaN(cancelled)) cancelled = now;
    }

    public RoyalSummonPose.Pose sample(double now) {
        if (!active && Double.isNaN(cancelled)) return RoyalSummonPose.NONE;
        // After a cancel, time freezes at the cancel moment while the fade falls over
        // CANCEL_TICKS.
        float time = (float) ((Double.isNaN(cancelled) ? now : cancelled) - start);
        float fade = Double.isNaN(cancelled) ? 1f
                : 1f - RoyalSummonPose.smooth((float) (now - cancelled) / RoyalSummonPose.CANCEL_TICKS);
        return RoyalSummonPose.sample(time).faded(fade);
    }
}
