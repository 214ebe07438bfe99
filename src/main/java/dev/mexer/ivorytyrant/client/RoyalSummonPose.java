/*
 * Samples a 24-tick arm gesture from seven keyframes per channel, with a weight that eases in over
 * the first 4 ticks and out over the last 7.
 */
package dev.mexer.ivorytyrant.client;

/** Keyframed arm pose of the summon gesture, interpolated with monotone cubic Hermite splines. */
public final class RoyalSummonPose {
    public static final float DURATION = 24;
    public static final float CANCEL_TICKS = 3;
    private static final float[] TIME = {0, 5, 8, 11, 14, 19, 24};
    private static final float[] UPPER = {-0.22f, -0.45f, -0.55f, -1.0f, -0.98f, -0.48f, -0.22f};
    private static final float[] ELBOW = {0.00f, -1.10f, -1.26f, -0.35f, -0.28f, -0.20f, 0.00f};
    private static final float[] OUT = {0.04f, 0.17f, 0.18f, 0.12f, 0.10f, 0.05f, 0.04f};
    private static final float[] LIFT = {0f, 0.18f, 0.22f, 0.08f, 0.04f, -0.045f, 0f};
    private static final float[] DEPTH = {0f, 0.07f, 0.09f, -0.22f, -0.24f, -0.055f, 0f};
    private static final float[] PITCH = {0f, 0.36f, 0.42f, -0.18f, -0.22f, -0.10f, 0f};
    public static final Pose NONE = new Pose(0, 0, 0, 0, 0, 0, 0);

    /** Weight blends the pose in and out. */
    public record Pose(float weight, float upper, float elbow, float outward,
                       float lift, float depth, float pitch) {
        public Pose faded(float fade) {
            return new Pose(weight * fade, upper, elbow, outward, lift, depth, pitch);
        }

        public float jointAngle() {
            return elbow * weight;
        }
    }

    private RoyalSummonPose() {
    }

    public static Pose sample(float ticks) {
        // Outside the open range (0, 24) the pose has weight 0.
        if (ticks <= 0 || ticks >= DURATION) return NONE;
        // Example: at tick 2 the weight is smooth(0.5) * 1 = 0.5, and at tick 20.5 it is 1 * (1 -
        // smooth(0.5)) = 0.5.
        float weight = smooth(ticks / 4f) * (1f - smooth((ticks - 17f) / 7f));
        return new Pose(weight, curve(ticks, UPPER), curve(ticks, ELBOW),
                curve(ticks, OUT), curve(ticks, LIFT), curve(ticks, DEPTH), curve(ticks, PITCH));
    }

    public static float smooth(float x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    /**
     * The tangent is the harmonic mean of the two neighbouring slopes. It is zero at both ends and
     * wherever the slope changes sign, so no curve overshoots its keyframes.
     */
    private static float tangent(int i, float[] y) {
        if (i == 0 || i == y.length - 1) return 0;
        float a = (y[i] - y[i - 1]) / (TIME[i] - TIME[i - 1]);
        float b = (y[i + 1] - y[i]) / (TIME[i + 1] - TIME[i]);
        return a * b <= 0 ? 0 : 2 * a * b / (a + b);
    }

    private static float curve(float t, float[] y) {
        int i = 0;
        while (i < TIME.length - 2 && t > TIME[i + 1]) i++;
        float h = TIME[i + 1] - TIME[i];
        float x = (t - TIME[i]) / h;
        float x2 = x * x, x3 = x2 * x;
        // Standard cubic Hermite basis, with tangents scaled by the segment length h.
        return (2 * x3 - 3 * x2 + 1) * y[i] + (x3 - 2 * x2 + x) * h * tangent(i, y)
                + (-2 * x3 + 3 * x2) * y[i + 1] + (x3 - x2) * h * tangent(i + 1, y);
    }
}
