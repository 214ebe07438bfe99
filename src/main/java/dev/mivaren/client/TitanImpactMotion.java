/*
 * Turns one impact cue and its age in ticks into a camera rotation offset and field-of-view pulse.
 * The action code picks the rotation direction and duration, the outcome code scales the force,
 * reshapes the curve and may turn off the field-of-view part. A kick pulse minus a scaled rebound
 * pulse gives the motion; Sample adds, scales, clamps and adapts these values for the camera.
 */
package dev.mivaren.client;

import dev.mivaren.network.TitanImpactPayload;

final class TitanImpactMotion {
    private TitanImpactMotion() {
    }

    static Sample sample(TitanImpactPayload cue, double age) {
        // Every cue is silent outside ages 0..7, matching the 7 tick lifetime in
        // TitanImpactFeedback; the longest duration below is 6.1.
        if (!cue.valid() || !Double.isFinite(age) || age <= 0.0D || age >= 7.0D) return Sample.NONE;
        float pitch;
        float yaw;
        float roll;
        double duration;
        // Codes 1, 2, 4, 5 and 7 have their own direction; any other code uses the default.
        switch (cue.action()) {
            case 1 -> {
                pitch = -0.24F;
                yaw = -0.78F;
                roll = 0.4F;
                duration = 4.6D;
            }
            case 2 -> {
                pitch = -1.02F;
                yaw = 0.16F;
                roll = -0.24F;
                duration = 5.0D;
            }
            case 4 -> {
                pitch = -0.36F;
                yaw = 0.34F;
                roll = -0.14F;
                duration = 4.9D;
            }
            case 5 -> {
                pitch = 1.12F;
                yaw = 0.0F;
                roll = 0.08F;
                duration = 6.1D;
            }
            case 7 -> {
                pitch = -1.18F;
                yaw = 0.0F;
                roll = 0.0F;
                duration = 5.8D;
            }
            default -> {
                pitch = -0.55F;
                yaw = 0.12F;
                roll = -0.12F;
                duration = 4.6D;
            }
        }
        // Strength is read unsigned, so force ranges 0 to 2.55; a byte of 100 gives 1.0.
        float force = Byte.toUnsignedInt(cue.strength()) / 100.0F;
        double rise = 0.65D;
        double rebound = 0.12D;
        boolean contact = true;
        // Outcomes 0, 3 and 4 clear contact, which removes the field-of-view pulse; outcome 2
        // shortens the motion and strengthens the rebound.
        switch (cue.outcome()) {
            case 0 -> {
                force *= 0.12F;
                rise = 1.10D;
                rebound = 0.0D;
                contact = false;
            }
            case 3 -> {
                force *= 0.22F;
                rise = 0.80D;
                rebound = 0.06D;
                contact = false;
            }
            case 2 -> {
                force *= 0.80F;
                rise = 0.48D;
                duration = 4.3D;
                rebound = 0.30D;
            }
            case 4 -> {
                rise = 0.95D;
                rebound = 0.06D;
                contact = false;
            }
            default -> {
                // Other outcomes keep the base values.
            }
        }
        // With defaults (duration 4.6) the kick peaks at 0.65 ticks and ends at 3.542, while the
        // rebound rises from 1.61 to a peak at 2.944 and ends at 4.6, scaled by 0.12.
        double kick = pulse(age, 0.0D, rise, duration * 0.77D);
        double settle = pulse(age, duration * 0.35D, duration * 0.64D, duration) * rebound;
        // Subtracting the rebound swings the view slightly past rest after the kick.
        float movement = (float) (kick - settle) * force;
        float fov = contact ? (float) pulse(age, 0.0D, 0.85D, duration) * force
                * (cue.action() == 5
                || cue.action() == 7 ? 0.0038F : 0.0022F) : 0.0F;
        return new Sample(pitch * movement, yaw * movement, roll * movement, fov);
    }

    /**
     * Returns 0 outside start..end, climbs to 1 at peak, then falls back to 0.
     */
    private static double pulse(double age, double start, double peak, double end) {
        if (age <= start || age >= end) return 0.0D;
        return age < peak ? smooth((age - start) / (peak - start))
                : 1.0D - smooth((age - peak) / (end - peak));
    }

    /**
     * Quintic easing: 0 maps to 0, 1 to 1 and 0.5 to 0.5, with zero slope at both ends.
     */
    private static double smooth(double t) {
        return t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
    }

    record Sample(float pitch, float yaw, float roll, float fovPulse) {
        static final Sample NONE = new Sample(0.0F, 0.0F, 0.0F, 0.0F);

        Sample add(Sample other) {
            return new Sample(pitch + other.pitch, yaw + other.yaw, roll + other.roll,
                    fovPulse + other.fovPulse);
        }

        Sample scale(float amount) {
            return new Sample(pitch * amount, yaw * amount, roll * amount, fovPulse * amount);
        }

        /**
         * Per-axis limits keep summed impulses from growing without bound.
         */
        Sample bounded() {
            return new Sample(clamp(pitch, 1.85F), clamp(yaw, 1.20F), clamp(roll, 0.70F),
                    clamp(fovPulse, 0.006F));
        }

        Sample view(boolean firstPerson, boolean front, float accessibility) {
            Sample value = bounded().scale(Math.max(0.0F, Math.min(1.0F, accessibility))
                    * (firstPerson ? 1.0F : 0.78F));
            return front ? new Sample(-value.pitch, value.yaw, -value.roll, value.fovPulse) : value;
        }

        private static float clamp(float value, float limit) {
            return Math.max(-limit, Math.min(limit, value));
        }
    }
}
