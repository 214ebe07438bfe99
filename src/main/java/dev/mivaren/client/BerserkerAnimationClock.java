/*
 * Keeps a smoothed animation time that advances one unit per tick but drifts toward the latest
 * sampled elapsed value, so render frames stay continuous when samples jump.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;

/** Damped fixed-tick animation clock. Rendering interpolates between its two latest states. */
public final class BerserkerAnimationClock {
    private float previous, current, target;
    private final int limit;

    public BerserkerAnimationClock(float initial, int limit) {
        this.target = this.current = previous = initial;
        this.limit = limit;
    }

    public void sample(float elapsed) { target = elapsed; }

    public void tick() {
        previous = current;
        target += 1.0F;
        // The step is 1 plus a fifth of the lag; a lag of 3 gives 1.4, clamped to 1.25, so
        // catch-up and slow-down are gradual.
        float step = MathCompat.clamp(1.0F + (target - current - 1.0F) * 0.2F,
                0.75F, 1.25F);
        current += step;
        // A limit of zero or less leaves the clock unbounded.
        if (limit > 0) current = Math.min(limit, current);
    }

    public float at(float partial) { return previous + (current - previous) * MathCompat.clamp(partial, 0.0F, 1.0F); }
}
