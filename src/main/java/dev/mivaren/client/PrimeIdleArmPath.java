/*
 * Computes an arm pose from a phase between 0 and 1. A cubic Hermite spline through five hand
 * keyframes gives the hand position, a two-bone solve places the elbow, and two rotations aim the
 * upper arm and the forearm. The tangent helper supplies central-difference slopes for the spline,
 * with zero slopes at both ends. The result is a Pose holding both rotations and both positions.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client-side follow-through for the server's authoritative Prime Idle progress. */
public final class PrimeIdleArmPath {
    private static final float[] TIMES = { 0.00F, 0.25F, 0.55F, 0.80F, 1.00F };
    // Hand path keyframes for the right arm; x is mirrored by side.
    private static final float[][] POINTS = {
        {0.0F, 9.8F, 0.0F}, {5.0F, 3.0F, -3.0F}, {4.0F, -5.0F, -2.0F},
        {2.0F, -5.0F, 6.3F}, {-2.6F, -5.1F, 5.8F}
    };

    public static Pose pose(float phase, int side) {
        float progress = MathCompat.clamp(phase, 0.0F, 1.0F);
        int index = 0;
        // Finds the segment that contains progress; index stops at TIMES.length - 2 so that index
        // + 1 stays valid. Progress 0.4 gives index 1, the 0.25 to 0.55 segment, and rawAmount
        // becomes (0.4 - 0.25) / 0.30 = 0.5.
        while (index < TIMES.length - 2 && progress > TIMES[index + 1]) {
            index++;
        }
        float span = TIMES[index + 1] - TIMES[index];
        float rawAmount = (progress - TIMES[index]) / span;
        float amountSquared = rawAmount * rawAmount;
        float amountCubed = amountSquared * rawAmount;

        Vector3f hand = new Vector3f();
        for (int axis = 0; axis < 3; axis++) {
            // Hermite basis weights for the two keyframes and their tangents. The tangents are
            // multiplied by span because they are slopes per unit of phase.
            float value = (2.0F * amountCubed - 3.0F * amountSquared + 1.0F) * POINTS[index][axis]
                    + (amountCubed - 2.0F * amountSquared + rawAmount) * span
                            * tangent(TIMES, POINTS, index, axis, 0.0F, 0.0F)
                    + (-2.0F * amountCubed + 3.0F * amountSquared) * POINTS[index + 1][axis]
                    + (amountCubed - amountSquared) * span
                            * tangent(TIMES, POINTS, index + 1, axis, 0.0F, 0.0F);
            // Only x is multiplied by side, which mirrors the path for the other arm.
            hand.setComponent(axis, value * (axis == 0 ? side : 1));
        }

        // Keep the hand within the arm's reach.
        float upper = 4.5F;
        float fore = 5.3F;
        float distance = hand.length();
        // The two lengths sum to 9.8, the exact length of the first keyframe, so the path starts
        // with the arm fully straight. Targets farther away are scaled back onto that reach.
        float total = upper + fore;
        if (distance > total) {
            hand.mul(total / distance);
            distance = total;
        }
        Vector3f axis = new Vector3f(hand).normalize();
        // Law of cosines: the distance from the shoulder, along the shoulder-to-hand axis, to the
        // point beneath the elbow.
        float alongAxis = (upper * upper - fore * fore + distance * distance) / (2.0F * distance);
        // The ease input is 0 at progress 0.35 and 1 at progress 1.0, which shifts the preferred
        // bend direction as the motion proceeds.
        float bendness = AuraMotion.ease((progress - 0.35F) / 0.65F);
        Vector3f preferred = new Vector3f(side, -1.2F * bendness, -0.3F * bendness);
        // Removes the component along the axis, so the elbow is pushed out perpendicular to the
        // shoulder-to-hand line.
        preferred.sub(new Vector3f(axis).mul(preferred.dot(axis))).normalize();
        float radial = (float) Math.sqrt(Math.max(0.0F, upper * upper - alongAxis * alongAxis));
        Vector3f elbow = new Vector3f(axis).mul(alongAxis).add(preferred.mul(radial));

        Quaternionf shoulder = new Quaternionf()
                .rotationTo(new Vector3f(0.0F, 1.0F, 0.0F), new Vector3f(elbow).normalize());
        Quaternionf elbowRotation = new Quaternionf()
                .rotationTo(new Vector3f(0.0F, 1.0F, 0.0F), new Vector3f(hand).sub(elbow).normalize());
        // Re-expresses the forearm rotation relative to the shoulder rotation, because the forearm
        // hangs from the upper arm.
        elbowRotation = new Quaternionf(shoulder).conjugate().mul(elbowRotation);
        return new Pose(shoulder, elbowRotation, hand, elbow);
    }

    public record Pose(Quaternionf upper, Quaternionf elbow, Vector3f palm, Vector3f elbowPosition) {}

    private static float tangent(
            float[] times, float[][] points, int index, int axis, float start, float end) {
        if (index == 0) {
            return start;
        }
        if (index == times.length - 1) {
            return end;
        }
        // Central difference over the neighbouring keyframes. For index 1 on x, the slope is (4.0
        // - 0.0) / (0.55 - 0.00), about 7.27.
        return (points[index + 1][axis] - points[index - 1][axis])
                / (times[index + 1] - times[index - 1]);
    }

    private PrimeIdleArmPath() {
    }
}
