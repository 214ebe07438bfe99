/*
 * Shapes the camera pitch and roll kick after a hammer impact as functions of age since the hit,
 * lasting 5 units normally and 11 for ridge impacts.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;

public final class HammerImpactMotion {
    public static final float END = 5F;
    public static final float HEAVY_END = 11F;

    private HammerImpactMotion() {
    }

    public record Sample(float pitch, float roll) {
        public static final Sample NONE = new Sample(0F, 0F);
    }

    public static float duration(boolean ridge) {
        return ridge ? HEAVY_END : END;
    }

    public static Sample sample(float age, boolean ridge) {
        if (age <= 0F || age >= duration(ridge)) {
            return Sample.NONE;
        }
        if (ridge) {
            float drive = pulse(age, 0F, 1.2F, 6F);
            float settle = pulse(age, 4F, 6.8F, 11F);
            return new Sample(5.5F * drive - .85F * settle, .85F * drive - .14F * settle);
        }
        float impulse = pulse(age, 0F, .7F, 3.3F) - .12F * pulse(age, 2.4F, 3.6F, 5F);
        return new Sample(1.2F * impulse, .18F * impulse);
    }

    /**
     * Rises over start..peak and falls over peak..end using a clamped quintic smoothstep. For a
     * light hit at age .7 the impulse is 1, giving pitch 1.2 and roll .18.
     */
    private static float pulse(float age, float start, float peak, float end) {
        return smooth((age - start) / (peak - start)) * (1F - smooth((age - peak) / (end - peak)));
    }

    private static float smooth(float unit) {
        unit = MathCompat.clamp(unit, 0F, 1F);
        return unit * unit * unit * (unit * (unit * 6F - 15F) + 10F);
    }
}
