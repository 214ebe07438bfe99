package dev.mexer.ivorytyrant;

import net.minecraft.world.phys.Vec3;

/**
 * Tracks whether a returning guard still moves and still gets closer to its goal,
 * either by straight distance or by remaining route length.
 */
final class RoyalGuardReturnProgress {
    /**
     * The guard counts as stalled after 80 ticks without moving more than 0.25 blocks.
     */
    static final int STALLED_TICKS = 80;
    /**
     * With no approach for 160 ticks the guard counts as stuck even while it moves, so circling
     * near the goal is caught.
     */
    static final int NO_APPROACH_TICKS = 160;

    private Vec3 motionAnchor;
    private Vec3 goalAnchor;
    private long movedAt;
    private long approachedAt;
    private double bestDistance;
    private double bestRoute = Double.POSITIVE_INFINITY;

    /**
     * The tick stamps stay, but the next stuck call re-seeds them because motionAnchor is null.
     */
    void reset() {
        motionAnchor = null;
        goalAnchor = null;
        bestRoute = Double.POSITIVE_INFINITY;
    }

    boolean stuck(long now, Vec3 position, Vec3 goal) {
        return stuck(now, position, goal, -1.0);
    }

    /**
     * A negative or non-finite remainingRoute means no route length, and only straight distance is
     * tracked.
     */
    boolean stuck(long now, Vec3 position, Vec3 goal, double remainingRoute) {
        if (this.motionAnchor == null) {
            this.motionAnchor = position;
            this.movedAt = now;
            this.approachedAt = now;
        }
        // Movement counts once the guard is more than 0.25 blocks from the last anchor.
        if (position.m_82557_(this.motionAnchor) > 0.0625) {
            this.motionAnchor = position;
            this.movedAt = now;
        }

        if (goal == null) {
            if (this.goalAnchor != null) {
                this.goalAnchor = null;
                this.approachedAt = now;
            }
        } else {
            // Straight distance is compared, while anchors use squared distance to avoid a square
            // root.
            double distance = position.m_82554_(goal);
            // A goal that shifted by more than 0.75 blocks starts a fresh measurement.
            if (this.goalAnchor == null || this.goalAnchor.m_82557_(goal) > 0.75 * 0.75) {
                this.goalAnchor = goal;
                this.bestDistance = distance;
                this.approachedAt = now;
                this.bestRoute = Double.POSITIVE_INFINITY;
            } else if (distance < this.bestDistance - 0.25) {
                this.bestDistance = distance;
                this.approachedAt = now;
            }
            // A shrinking route length also counts as approaching, even if the
            // straight distance does not improve.
            if (Double.isFinite(remainingRoute) && remainingRoute >= 0.0
                    && remainingRoute < this.bestRoute - 0.25) {
                this.bestRoute = remainingRoute;
                this.approachedAt = now;
            }
        }

        // Either timer reaching its limit reports stuck; for example, moved at tick 100 and
        // checked at tick 180 gives 80 and returns true.
        return now - this.movedAt >= STALLED_TICKS
                || now - this.approachedAt >= NO_APPROACH_TICKS;
    }
}
