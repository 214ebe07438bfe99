// Stand-in for the host class net.minecraft.util.Mth.
package net.minecraft.util;


public class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2.0D);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0D);
    public static final float RAD_TO_DEG = (float) (180.0D / Math.PI);

    /**
     * Uses exact Math.sin. The game's sin and cos read a precomputed table, so their results are
     * rounded to that table's steps and differ slightly.
     */
    public static float m_14031_(float a) {
        return (float) Math.sin(a);
    }

    public static float sin(float a) {
        return m_14031_(a);
    }

    public static float m_14089_(float a) {
        return (float) Math.cos(a);
    }

    public static float m_14116_(float v) {
        return (float) Math.sqrt(v);
    }

    /**
     * Uses exact Math.atan2, whereas the game's atan2 is its own table-based approximation.
     */
    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }

    public static double atan2(double y, double x) {
        return m_14136_(y, x);
    }

    public static int m_14107_(double v) {
        return (int) Math.floor(v);
    }

    public static int m_14143_(float v) {
        return (int) Math.floor(v);
    }

    public static int m_14167_(float v) {
        return (int) Math.ceil(v);
    }

    public static int ceil(float v) {
        return m_14167_(v);
    }

    public static float m_14154_(float v) {
        return Math.abs(v);
    }

    public static double m_14008_(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float m_14036_(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float clamp(float v, float min, float max) {
        return m_14036_(v, min, max);
    }

    public static int m_14045_(int v, int min, int max) {
        return v < min ? min : Math.min(v, max);
    }

    public static int clamp(int v, int min, int max) {
        return m_14045_(v, min, max);
    }

    // Angle in degrees brought into [-180, 180).
    public static float m_14177_(float degrees) {
        float w = degrees % 360.0F;
        if (w >= 180.0F) w -= 360.0F;
        if (w < -180.0F) w += 360.0F;
        return w;
    }

    public static float wrapDegrees(float degrees) {
        return m_14177_(degrees);
    }

    public static double m_14175_(double degrees) {
        double w = degrees % 360.0D;
        if (w >= 180.0D) w -= 360.0D;
        if (w < -180.0D) w += 360.0D;
        return w;
    }

    public static double wrapDegrees(double degrees) {
        return m_14175_(degrees);
    }

    // Moves value toward target by at most step.
    public static float m_14121_(float value, float target, float step) {
        step = Math.abs(step);
        return value < target ? m_14036_(value + step, value, target) : m_14036_(value - step, target, value);
    }

    public static float approach(float value, float target, float step) {
        return m_14121_(value, target, step);
    }

    // Turns an angle in degrees toward a target angle by at most step, the short way round.
    public static float m_14148_(float value, float target, float step) {
        float delta = m_14177_(target - value);
        return value + m_14036_(delta, -Math.abs(step), Math.abs(step));
    }

    public static float m_14179_(float t, float from, float to) {
        return from + t * (to - from);
    }

    public static float lerp(float t, float from, float to) {
        return m_14179_(t, from, to);
    }

    public static double m_14139_(double t, double from, double to) {
        return from + t * (to - from);
    }

    public static int m_269140_(float t, int from, int to) {
        return from + m_14143_(t * (float) (to - from));
    }

    // Interpolates angles in degrees the short way round.
    public static float m_14189_(float t, float from, float to) {
        return from + t * m_14177_(to - from);
    }

    // Smooth 0..1 ease with zero slope and curvature at both ends.
    public static double m_14197_(double t) {
        return t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
    }

    // Hue, saturation, value (0..1) to a packed 0xRRGGBB colour.
    public static int m_14169_(float hue, float saturation, float value) {
        int sector = (int) (hue * 6.0F) % 6;
        // Here a negative hue wraps round into the six sectors. The game's version has no such
        // step and throws for a negative sector.
        if (sector < 0) sector += 6;
        float f = hue * 6.0F - (float) Math.floor(hue * 6.0F);
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - f * saturation);
        float t = value * (1.0F - (1.0F - f) * saturation);
        float r, g, b;
        switch (sector) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        int ri = m_14045_((int) (r * 255.0F), 0, 255);
        int gi = m_14045_((int) (g * 255.0F), 0, 255);
        int bi = m_14045_((int) (b * 255.0F), 0, 255);
        return ri << 16 | gi << 8 | bi;
    }
}
