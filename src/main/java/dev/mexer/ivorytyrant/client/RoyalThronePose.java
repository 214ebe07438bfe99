/*
 * Computes a seated-pose keyframe from a progress value. Three smoothstepped phases give reach,
 * sit and settle, and these set a torso lean and the arm angles. Thigh and knee angles come from a
 * two-link leg solve toward a foot target that moves down and back as sit grows.
 */
package dev.mexer.ivorytyrant.client;

public final class RoyalThronePose {
    public record Pose(float reach, float sit, float settle, float torso, float thigh,
            float knee, float upper, float elbow) {}

    private RoyalThronePose() {}

    public static float smooth(float value) {
        value = Math.max(0f, Math.min(1f, value));
        return value * value * (3f - 2f * value);
    }

    /**
     * Maps start..end onto 0..1 and eases it; start must differ from end, or the division gives
     * infinity or NaN.
     */
    public static float phase(float value, float start, float end) {
        return smooth((value - start) / (end - start));
    }

    public static Pose sample(float value) {
        return sample(value, 1f);
    }

    public static Pose sample(float value, float weight) {
        weight = Math.max(0f, Math.min(1f, weight));
        float reach = phase(value, 0.16f, 0.43f) * weight;
        float sit = phase(value, 0.32f, 0.80f) * weight;
        float settle = phase(value, 0.78f, 1f) * weight;
        float upper = 0.05f * reach;
        double footY = 12.0 - 0.86 * sit - DROP * sit;
        double footZ = -5.98 * sit;

        // Two-link leg solve toward the foot target, with a reach of 12 units.
        double distance = Math.min(12.0, Math.sqrt(footY * footY + footZ * footZ));
        // The distance cap keeps acos in range. At sit 0 the target is (12, 0), so bend, thigh and
        // knee are all 0. At sit 1 the target is (6.54, -5.98), giving a distance of about 8.86,
        // bend about 0.74, thigh about -1.48 and knee about 1.48.
        float bend = (float) Math.acos(distance / 12.0);
        float thigh = (float) Math.atan2(footZ, footY) - bend;
        float knee = 2f * bend;
        return new Pose(reach, sit, settle, 0.12f * reach * (1f - sit) - 0.065f * settle, thigh, knee,
                upper, -1.6207963f * reach);
    }

    public static final float ELBOW = 4.5f;
    public static final float KNEE = 6.0f;
    public static final float DROP = 4.6f;
    public static final float SEAT_TOP = 18.7f;
    public static final float ARMREST_TOP = 13.45f;
    public static final float STEP_TOP = 23.33f;

}
