/*
 * Clamps a value into a closed range for int, double and float, rejecting an invalid range first
 * and then returning min(max, max(value, min)).
 */
package dev.mivaren.backport;

/** The Java 21 Math.clamp overloads, for Java 17. */
public final class MathCompat {
    public static int clamp(long value, int min, int max) {
        if (min > max) throw new IllegalArgumentException(min + " > " + max);
        // The long is clamped before it is narrowed to int, so an out-of-range value lands on a
        // bound: clamp(5_000_000_000L, 0, 10) gives 10, not a wrapped number.
        return (int) Math.min(max, Math.max(value, min));
    }

    public static double clamp(double value, double min, double max) {
        // NaN bounds and min > max are rejected; -0.0 and 0.0 as min and max are allowed.
        if (!(min < max)) {
            if (Double.isNaN(min)) throw new IllegalArgumentException("min is NaN");
            if (Double.isNaN(max)) throw new IllegalArgumentException("max is NaN");
            if (Double.compare(min, max) > 0) throw new IllegalArgumentException(min + " > " + max);
        }
        // A NaN value is not rejected: Math.max returns NaN for it, so NaN comes back unchanged.
        return Math.min(max, Math.max(value, min));
    }

    public static float clamp(float value, float min, float max) {
        // The !(min < max) test skips every check when the range is ordinary, so the NaN and order
        // checks run only for equal, reversed or NaN bounds.
        if (!(min < max)) {
            if (Float.isNaN(min)) throw new IllegalArgumentException("min is NaN");
            if (Float.isNaN(max)) throw new IllegalArgumentException("max is NaN");
            if (Float.compare(min, max) > 0) throw new IllegalArgumentException(min + " > " + max);
        }
        return Math.min(max, Math.max(value, min));
    }
}
