/*
 * Turns the entrance and departure progress values, together with a height on the body, into
 * material, glow and seal strengths for rendering. Every curve is a smoothstep over a window of
 * progress. Each height has its own entry window: the bottom goes solid between appear 0.10 and
 * 0.40, the top between 0.68 and 0.98, so the body fills in from the feet up. Dismiss windows run
 * 0 to 0.38 at the bottom and 0.58 to 0.96 at the top, erasing in the same direction. A glowing
 * band follows a front that sweeps from below the feet to above the head.
 */
package dev.mexer.ivorytyrant;

/**
 * Pure height mapping for entrance and departure effects over the 0..2.05 block body.
 * Entry builds upward; dismiss also erases from the bottom upward. Inputs are clamped.
 */
public final class RoyalGuardManifestation {
    private RoyalGuardManifestation() {}

    public static final float HEIGHT = 2.05F;

    /**
     * Both progress values are clamped to 0..1 on construction, so every method below can assume
     * that range.
     */
    public record Frame(float appear, float dismiss, boolean exiting) {
        public Frame {
            appear = clamp(appear);
            dismiss = clamp(dismiss);
        }

        public boolean active() {
            // Reports activity until whichever progress is relevant reaches 1.
            return exiting ? dismiss < 1.0F : appear < 1.0F;
        }

        /** Opaque material. Entry travels upward; dismiss erases upward as well. */
        public float material(final float value) {
            final float ignite = entry(appear, value);
            if (!exiting) return ignite;
            // The erase factor multiplies the entry material, so a part that never appeared stays
            // invisible during dismiss.
            return ignite * (1.0F - phase(dismiss, 0.58F * clamp(value / HEIGHT),
                    0.38F + 0.58F * clamp(value / HEIGHT)));
        }

        /** Glow of the moving entry or erase front. */
        public float glow(final float value) {
            final float ignite = entryGlow(appear, value);
            if (!exiting) return ignite;
            // Glow is weighted by how visible that height currently is; the entry glow divided by
            // 0.30 lets a bright entry band count as fully present.
            final float brightness = clamp(entry(appear, value) + ignite / 0.30F);
            // The erase glow is a band around the dismiss front, faded in over dismiss 0 to 0.14
            // and out over 0.72 to 1.
            final float erase = 0.42F * band(value, front(dismiss))
                    * phase(dismiss, 0.00F, 0.14F) * (1.0F - phase(dismiss, 0.72F, 1.0F));
            return ignite * (1.0F - smooth(dismiss)) + erase * brightness;
        }

        /** Brief bottom seal during entry and a second one early in the dismiss. */
        public float seal() {
            if (!exiting) return entrySeal(appear);
            // Capped at 0.75. The second seal needs appear of at least some progress, so a guard
            // that never appeared gets no dismiss seal.
            return Math.min(0.75F, entrySeal(appear) * (1.0F - smooth(dismiss))
                    + 0.62F * phase(dismiss, 0.00F, 0.14F) * (1.0F - phase(dismiss, 0.50F, 1.0F))
                    * phase(appear, 0.00F, 0.12F));
        }

        public float frontHeight() {
            return front(exiting ? dismiss : appear);
        }
    }

    /**
     * With appear at 1 every height is past its entry window, so material is 1 while glow, seal
     * and active are all zero or false.
     */
    public static final Frame SOLID = new Frame(1.0F, 0.0F, false);

    public static float clamp(final float value) { return Math.max(0.0F, Math.min(1.0F, value)); }

    public static float smooth(final float value) {
        final float v = clamp(value);
        // Smoothstep: 0.5 maps to 0.5 and 0.25 maps to 0.15625, easing in and out at the ends.
        return v * v * (3.0F - 2.0F * v);
    }

    private static float phase(final float value, final float start, final float end) {
        return smooth((value - start) / (end - start));
    }

    private static float entry(final float value, final float y) {
        return phase(value, 0.10F + 0.58F * clamp(y / HEIGHT), 0.40F + 0.58F * clamp(y / HEIGHT));
    }

    private static float band(final float y, final float front) {
        // Strength is 1 at the front and falls to 0 at 0.30 blocks away.
        return 1.0F - smooth(Math.abs(y - front) / 0.30F);
    }

    private static float entryGlow(final float value, final float y) {
        final float window = phase(value, 0.00F, 0.12F) * (1.0F - phase(value, 0.65F, 1.0F));
        return window * (0.14F * (1.0F - entry(value, y)) + 0.38F * band(y, front(value)));
    }

    /**
     * The front runs from -0.25 to 2.35 as progress goes from 0.08 to 0.92, so the band starts
     * below the feet and ends above the 2.05 head.
     */
    private static float front(final float value) { return -0.25F + 2.60F * phase(value, 0.08F, 0.92F); }
    private static float entrySeal(final float value) {
        // Peaks at 0.64 between progress 0.12 and 0.65.
        return 0.64F * phase(value, 0.00F, 0.12F) * (1.0F - phase(value, 0.65F, 1.0F));
    }
}
