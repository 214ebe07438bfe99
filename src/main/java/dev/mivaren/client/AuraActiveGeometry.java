/*
 * Shapes the aura animation: every function maps a tick age, strand index, strand phase or
 * position along a strand to a value, mostly held in 0..1. Most curves are built from smooth
 * ramps, one multiplied by one minus another, so a value rises, holds and falls. phase feeds
 * stream, tipHeight, width and bend, while attackFocus feeds ambientStrength.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;

public final class AuraActiveGeometry {
    private AuraActiveGeometry() {
    }

    /**
     * Clamps to 0..1, then applies 3v²−2v³, so 0.5 gives 0.25·2 = 0.5 and the ends stay at 0 and 1
     * with a flat slope.
     */
    public static float smooth(float value) {
        value = MathCompat.clamp(value, 0.0F, 1.0F);
        return value * value * (3 - 2 * value);
    }

    /**
     * Rises between ages 2 and 5 and falls back to 0 between 6 and 15; for example, age 5 gives
     * smooth(1)·(1−smooth(−1/9)) = 1.
     */
    public static float opening(float age) { return age < 0 ? 0 : smooth((age - 2) / 3) * (1 - smooth((age - 6) / 9)); }
    /**
     * Grows from 0.27 at age 2 or less to 1.32 at age 15.
     */
    public static float ringRadius(float age) { return 0.27F + 1.05F * smooth((age - 2) / 13); }
    private static final float[] PERIOD = {59, 73, 66, 82, 63, 77};
    private static final float[] LENGTH = {0.94F, 1.16F, 1.02F, 1.23F, 1.07F, 1.13F};
    public static float phase(float age, int strand) {
        // Each of the six strands has its own period and a 0.173 offset per index, and floorMod
        // keeps negative indices inside the tables.
        float t = age / PERIOD[Math.floorMod(strand, 6)] + strand * 0.173F;
        return t - (float) Math.floor(t);
    }
    public static float stream(float phase, float u) {
        // Fades in over phase 0..0.14 and out over 0.72..1, and along u in over 0..0.18 and out
        // over 0.26..1.
        return smooth(phase / 0.14F) * (1 - smooth((phase - 0.72F) / 0.28F)) * smooth(u / 0.18F) * (1 - smooth((u - 0.26F) / 0.74F));
    }
    public static float pulse(float age) { return age < 0 ? 0 : smooth(age / 1.2F) * (1 - smooth((age - 3.5F) / 1.6F)); }
    public static float pulsePosition(float age) { return smooth((age - 0.2F) / 3.6F); }
    public static float attackFocus(float age) { return age < 0 ? 0 : smooth((age - 1.4F) / 1.2F) * (1 - smooth((age - 4.5F) / 2.8F)); }
    /**
     * Falls to 0.68 at full attack focus and stays 1 with no attack (age −1).
     */
    public static float ambientStrength(float attackAge) { return 1 - 0.32F * attackFocus(attackAge); }
    /**
     * Phase 0.5, u 1 and strand 1 give −0.24 + 0.85 + 1.16 = 1.77.
     */
    public static float tipHeight(float phase, float u, int strand) { return -0.24F + 1.7F * phase + LENGTH[Math.floorMod(strand, 6)] * u; }
    public static float width(float phase, float u, int strand) {
        float shape = smooth(u / 0.12F) * (1 - smooth((u - 0.36F) / 0.64F));
        return (0.062F + 0.007F * (float) Math.sin(phase * 3.1 + strand * 0.9)) * shape;
    }
    public static float bend(float age, float phase, float u, int strand) {
        return 0.2F * (float) Math.sin(u * 4.2 + phase * 2 + strand * 0.8)
                + 0.1F * (float) Math.sin(age * 0.026 + strand * 1.7) * smooth(u);
    }
    public static float heightFade(float y) { return smooth((y - 0.03F) / 0.16F) * (1 - smooth((y - 1.92F) / 0.30F)); }
    private static final int[] COLORS = {0xA96AFF, 0xF263DA, 0xFFBB70, 0x7DECC9, 0x68BFFF, 0xA96AFF};
    public static int color(float cycle) {
        cycle -= Math.floor(cycle);
        // The first and last colours match, so the five segments loop; cycle 0.3 gives t 1.5 and i
        // 1, blending entries 1 and 2 at smooth(0.5) = 0.5.
        float t = cycle * (COLORS.length - 1);
        int i = (int) t;
        return blend(COLORS[i], COLORS[i + 1], smooth(t - i));
    }
    public static int blend(int a, int b, float t) {
        // Mixes red, green and blue channel by channel and drops any alpha bits.
        return (int) ((a >> 16 & 255) * (1 - t) + (b >> 16 & 255) * t) << 16
                | (int) ((a >> 8 & 255) * (1 - t) + (b >> 8 & 255) * t) << 8
                | (int) ((a & 255) * (1 - t) + (b & 255) * t);
    }
}
