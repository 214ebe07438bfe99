/*
 * Stateless math for the idle effect: an eased lift height and a field of motes whose every
 * property comes from an integer hash of index, owner and a generation count. Each mote therefore
 * loops through a life cycle without any stored state.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;

public final class PrimeIdleVisuals {
    public static float smooth(float value) {
        value = MathCompat.clamp(value, 0.0F, 1.0F);
        // Smoothstep on a clamped input: 0.25 maps to 0.15625 and 0.5 to 0.5.
        return value * value * (3.0F - 2.0F * value);
    }

    public static float lift(float phase, float age) {
        float p = MathCompat.clamp(phase, 0.0F, 1.0F);
        // Quintic ease 6p^5 - 15p^4 + 10p^3, flat at both ends.
        p = p * p * p * (p * (p * 6.0F - 15.0F) + 10.0F);
        return p * (6.4F + 1.5F * p * (float) Math.sin(age * 0.045D));
    }

    public static Mote mote(float age, int index, int owner) {
        int master = index * 971 + owner * 71;
        // Life spans 44 to 70 age units. Each time clock crosses an integer, generation increments
        // and sample rehashes, so the mote respawns with new properties.
        double life = 44.0F + unit(master + 1) * 26.0F;
        double clock = age / life + unit(master + 2);
        int generation = (int) Math.floor(clock);
        float t = (float) (clock - generation);
        return sample(t, index, owner, generation);
    }

    public static Mote sample(float t, int index, int owner, int generation) {
        int seed = index * 971 + owner * 71 + generation * 1999;
        float end = 0.83F;
        double eased = Math.pow(MathCompat.clamp(t, 0.0F, 1.0F), 1.65D);
        // Radius shrinks from 1.75 to 2.55 down to 0.2 as the mote ages.
        double radius = 0.20D + (1.55D + unit(seed + 3) * 0.80D) * (1.0D - eased);
        double angle = unit(seed + 4) * Math.PI * 2.0D + (0.35D + unit(seed + 5) * 0.55D) * t;
        double y = (unit(seed + 6) - 0.5D) * 2.0D * (1.0D - eased);
        // Fades in over the first 13% of life and out between 0.83 and 1.0.
        float fadeIn = smooth(t / 0.13F);
        float fadeOut = 1.0F - smooth((t - end) / 0.17F);
        float alpha = fadeIn * fadeOut;
        return new Mote(Math.cos(angle) * radius, y, Math.sin(angle) * radius, alpha, 0.022F + unit(seed + 7) * 0.016F, unit(seed + 8) + t * 0.12F);
    }

    // Integer hash mapped to [0, 1).
    private static float unit(int n) {
        n ^= n >>> 16;
        n *= 0x7feb352d;
        n ^= n >>> 15;
        n *= 0x846ca68b;
        n ^= n >>> 16;
        return (n & 0x00ffffff) / 16777216.0F;
    }

    private PrimeIdleVisuals() {
    }

    public record Mote(double x, double y, double z, float alpha, float size, float hue) {
    }
}
