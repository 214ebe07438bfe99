/*
 * Computes a jaw angle in degrees and a recovery blend from a visual state. Cooling closes the jaw
 * and holds recovery at 1. The ready state breathes between 2 and 8 degrees. Activation opens the
 * jaw to 28 degrees and then closes it within 24 ticks. forEntity keeps a per-entity Track in a
 * weak map, so activation starts from the current breathing jaw, breathing restarts on becoming
 * ready, and recovery fades over 18 ticks after cooling. steady gives the same shapes without that
 * history.
 */
package dev.mivaren.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/** Procedural jaw animations for Living Forge armor. */
final class LivingForgeAnimations {
    static final float BREATH_PERIOD = 64.0F;
    static final float RECOVERY_RETURN_TICKS = 18.0F;

    record Pose(float jawDegrees, float recoveryBlend) {
    }

    /**
     * Weak keys let tracks go once an entity is no longer referenced elsewhere.
     */
    private static final Map<LivingEntity, Track> TRACKS = new WeakHashMap<>();

    private LivingForgeAnimations() {
    }

    static Pose forEntity(LivingEntity entity, LivingForgeVisualState state, float time) {
        return TRACKS.computeIfAbsent(entity, ignored -> new Track()).sample(state, time);
    }

    /** Stateless pose computed without any per-entity history. */
    static Pose steady(LivingForgeVisualState state, float time) {
        // Without history, activation starts from a closed jaw and recovery never fades, only 0 or
        // 1.
        return new Pose(state.cooling() ? 0.0F : ready(state) ? readyJaw(time) : activationJaw(state, time, 0.0F),
                state.cooling() ? 1.0F : 0.0F);
    }

    static boolean ready(LivingForgeVisualState state) {
        return !state.active()
                && !state.cooling()
                && state.stage() == 4
                && state.glowStrength() >= 0.999F;
    }

    static float readyJaw(float elapsed) {
        elapsed = Math.max(0.0F, elapsed);
        // Cosine cycle from 0 to 1 and back over 64 units, with amplitude easing in over 12. E.g.
        // elapsed 32 gives 2 + 6 × 1 = 8 degrees.
        float cycle = 0.5F - 0.5F * (float) Math.cos(elapsed % BREATH_PERIOD * Math.PI * 2.0D / BREATH_PERIOD);
        return smooth(elapsed / 12.0F) * (2.0F + 6.0F * cycle);
    }

    static float activationJaw(LivingForgeVisualState state, float time, float start) {
        if (!state.active() || state.cooling()) {
            return 0.0F;
        }
        // Only the fractional part of time is used, for sub-tick smoothness, e.g. activeTicks 5 at
        // time 100.25 gives age 4.25.
        float age = Math.max(0.0F, state.activeTicks() - 1 + time - Mth.m_14143_(time));
        if (age >= 24.0F) {
            return 0.0F;
        }
        // Opens from start to 28 over 6 ticks and closes from tick 10 to 24, e.g. age 17 gives 28
        // × (1 - 0.5) = 14 degrees.
        float open = smooth(age / 6.0F);
        float close = smooth((age - 10.0F) / 14.0F);
        return Mth.m_14036_(Mth.m_14179_(open, start, 28.0F) * (1.0F - close), 0.0F, 28.0F);
    }

    static float smooth(float t) {
        t = Mth.m_14036_(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /** Per-entity jaw timeline that follows state transitions between samples. */
    static final class Track {
        private boolean initialized;
        private boolean wasReady;
        private boolean wasActive;
        private boolean wasCooling;
        private int lastActiveTicks;
        private float readySince;
        private float activationStartJaw;
        private float lastTime;
        private float recoveredAt = Float.NEGATIVE_INFINITY;

        Pose sample(LivingForgeVisualState state, float time) {
            boolean ready = LivingForgeAnimations.ready(state);
            boolean active = state.active();
            boolean cooling = state.cooling();
            // Time jumping back by more than 2 restarts the track.
            if (initialized && time < lastTime - 2.0F) {
                initialized = false;
            }
            if (!initialized) {
                initialized = true;
                readySince = time;
                activationStartJaw = 0.0F;
                recoveredAt = Float.NEGATIVE_INFINITY;
            } else {
                // A new activation, or activeTicks dropping, takes the current breathing jaw as
                // the start so the jaw does not snap.
                if (active && (!wasActive || state.activeTicks() < lastActiveTicks)) {
                    activationStartJaw = wasReady ? LivingForgeAnimations.readyJaw(time - readySince) : 0.0F;
                }
                if (ready && !wasReady) {
                    readySince = time;
                }
                if (wasCooling && !cooling) {
                    recoveredAt = time;
                }
            }
            // While cooling, no recovery time is kept, so the fade starts only when cooling ends.
            if (cooling) {
                recoveredAt = Float.NEGATIVE_INFINITY;
            }
            wasReady = ready;
            wasActive = active;
            wasCooling = cooling;
            lastActiveTicks = state.activeTicks();
            lastTime = time;
            // Falls from 1 when cooling ends to 0 after 18 ticks; a negative-infinity recoveredAt
            // gives 0.
            float recovery = cooling ? 1.0F
                    : 1.0F - LivingForgeAnimations.smooth((time - recoveredAt) / RECOVERY_RETURN_TICKS);
            float jaw = cooling ? 0.0F
                    : ready ? LivingForgeAnimations.readyJaw(time - readySince)
                    : LivingForgeAnimations.activationJaw(state, time, activationStartJaw);
            return new Pose(jaw, recovery);
        }
    }
}
