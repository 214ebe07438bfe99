/*
 * Keeps the walk phase in radians, π per step, tied to walked distance. advance runs once per
 * update with the current distance and ground state, and lets the phase catch up to just short of
 * the next contact. contact snaps the phase to that contact and refines the distance per step.
 * phase interpolates between the last two updates for rendering.
 */
package dev.mivaren.client;

import net.minecraft.util.Mth;

/**
 * Estimates the gait phase from walked distance. Grounded travel drives the
 * phase up to the next contact, and confirmed contacts recalibrate the step
 * interval.
 */
final class TitanGaitClock {
    private float previous;
    private float current;
    private float lastDistance;
    private float contactDistance;
    private float interval = 1.0F;
    private int nextContact;
    private boolean locked;

    TitanGaitClock(final float distance) { reset(distance); }

    void reset(final float distance) {
        contactDistance = distance;
        lastDistance = distance;
        // The phase starts at distance times π, so with interval 1 one block of travel equals one
        // step.
        previous = current = distance * (float)Math.PI;
        nextContact = Mth.m_14143_(current / (float)Math.PI) + 1;
        interval = 1.0F;
        locked = false;
    }

    void advance(final float distance, final boolean grounded) {
        previous = current;
        float delta = distance - lastDistance;
        lastDistance = distance;
        // Any backward move, or a jump of more than 3, restarts the clock at the new distance.
        if (Math.abs(delta) > 3.0F || delta < 0.0F) {
            reset(distance);
            return;
        }
        // Off the ground the phase holds, and previous equals current, so rendering shows no
        // motion.
        if (!grounded) return;
        // Capped 0.002 below the next contact multiple of π, so the phase waits there until
        // contact() is called.
        current = Math.min(nextContact * (float)Math.PI - 0.002F,
                current + delta * (float)Math.PI / interval);
    }

    void contact() {
        // The first contact after a reset only sets the baseline; later contacts measure the
        // distance between contacts.
        if (locked) {
            float measured = lastDistance - contactDistance;
            if (measured > 0.15F && measured < 2.5F) {
                // Moves 55% of the way toward the measurement: interval 1.0 and a measured 1.4
                // give 1.22.
                interval = Mth.m_14179_(0.55F, interval, measured);
            }
        }
        contactDistance = lastDistance;
        current = nextContact * (float)Math.PI;
        ++nextContact;
        locked = true;
    }

    float phase(final float partial) {
        return Mth.m_14179_(Mth.m_14036_(partial, 0.0F, 1.0F), previous, current);
    }
}
