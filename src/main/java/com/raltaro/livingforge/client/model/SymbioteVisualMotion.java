/*
 * Stateless math for animating the symbiote's four lashes in body-model space. deployment turns
 * the assault countdown and hand deployment into a 0 to 1 extension, and toBodyLocal maps a world
 * point into the body pose. ribbon blends rest, spread and target-seeking control points into nine
 * samples of a cubic Bezier curve.
 */
package com.raltaro.livingforge.client.model;

import com.raltaro.livingforge.SymbioteSet;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class SymbioteVisualMotion {
    private SymbioteVisualMotion() {
    }

    /**
     * The min and max against target stop the value from overshooting. For example, previous 0,
     * target 1, deltaTicks 5 and durationTicks 20 give a step of 0.25 and a result of 0.25.
     */
    public static float approach(float previous, float target, float deltaTicks, float durationTicks) {
        float maximumStep = Mth.m_14036_(deltaTicks, 0f, 20f) / durationTicks;
        return previous < target
                ? Math.min(target, previous + maximumStep)
                : Math.max(target, previous - maximumStep);
    }

    public static Vector3f toBodyLocal(Matrix4f bodyRenderPose, Vec3 worldPosition, Vec3 cameraPosition) {
        Vec3 cameraRelative = worldPosition.m_82546_(cameraPosition);
        // The pose is copied before invert, so the caller's matrix is left unchanged. Because of
        // the final mul by 16, a camera-relative offset of (1, 0, 0) under an identity pose comes
        // back as (16, 0, 0).
        Vector3f local = new Matrix4f(bodyRenderPose).invert().transformPosition(
                new Vector3f((float) cameraRelative.f_82479_, (float) cameraRelative.f_82480_,
                        (float) cameraRelative.f_82481_));
        return local.mul(16f);
    }

    public static boolean isWorldPose(Matrix4f bodyRenderPose, Vec3 wearerPosition, Vec3 cameraPosition,
            float height) {
        Vector3f bodyOrigin = bodyRenderPose.transformPosition(new Vector3f());
        Vec3 expectedBody = wearerPosition.m_82546_(cameraPosition);
        double bodyOffset = expectedBody.m_82554_(new Vec3(bodyOrigin.x, bodyOrigin.y, bodyOrigin.z));
        // The pose is accepted when its origin lies within max(3, 2 × height) of the expected
        // spot. For height 1.8 the limit is 3.6, and for any height up to 1.5 it is 3. A NaN or
        // infinite gap is rejected.
        return Double.isFinite(bodyOffset) && bodyOffset < Math.max(3.0, height * 2f);
    }

    /**
     * elapsedTicks counts up as remainingTicks counts down, and the envelope rises over the first
     * 4 ticks and falls over the last 6. With remainingTicks 3, partialTick 0 and over 4 ticks
     * elapsed, the envelope is smooth(0.5) = 0.5. At remainingTicks 0 only handDeployment counts.
     */
    public static float deployment(int remainingTicks, float partialTick, float handDeployment) {
        float elapsedTicks = SymbioteSet.assaultDurationTicks() - remainingTicks + partialTick;
        float lifetimeEnvelope = remainingTicks > 0
                ? smooth(elapsedTicks / 4f) * smooth((remainingTicks - partialTick) / 6f)
                : 0f;
        return Mth.m_14036_(Math.max(lifetimeEnvelope, handDeployment), 0f, 1f);
    }

    /**
     * This is the smoothstep polynomial: 0 maps to 0, 0.5 to 0.5, 0.25 to 0.15625 and 1 to 1.
     */
    private static float smooth(float value) {
        value = Mth.m_14036_(value, 0f, 1f);
        return value * value * (3f - 2f * value);
    }

    public static Vector3f[] ribbon(int index, float deployment, float age, float speed,
            Vector3f targetLocal, float handDeployment) {
        // Indices 0 and 1 take the negative-x side and 2 and 3 the positive side, while even
        // indices are the upper lashes.
        float side = index < 2 ? -1f : 1f;
        float blend = Mth.m_14036_(deployment, 0f, 1f);
        boolean upperLash = (index & 1) == 0;
        Vector3f root = SymbioteArmorModel.anchor(index);
        Vector3f reachedTip = new Vector3f(
                side * (upperLash ? 1.45f : 4.1f),
                upperLash ? 10.2f : 3.4f,
                upperLash ? 4.25f : 4.8f);
        Vector3f resolvedC1 = new Vector3f(
                side * (upperLash ? 4.3f : 4.6f),
                upperLash ? 4.1f : 7.6f,
                upperLash ? 4.25f : 5.05f);
        Vector3f resolvedC2 = new Vector3f(
                side * (upperLash ? 3.6f : 4.8f),
                upperLash ? 8.0f : 4.2f,
                upperLash ? 4.4f : 5.1f);

        // The wobble amplitude is 0.08 + 0.1 × speed + 0.5 × blend, which is 0.68 at speed 1 and
        // full blend. Odd indices add 1.3 to the argument so the upper and lower lashes move out
        // of step.
        float motion = Mth.m_14031_(age * 0.09f + (index & 1) * 1.3f)
                * (0.08f + speed * 0.1f + blend * 0.5f);
        Vector3f crest = new Vector3f(
                side * (upperLash ? 11.5f : 12.8f),
                upperLash ? -5.6f + motion : 12.6f + motion,
                2.9f);
        reachedTip.lerp(crest, blend);
        resolvedC1.lerp(new Vector3f(side * 6.5f, upperLash ? -2.5f : 10.0f, 5.8f), blend);
        resolvedC2.lerp(new Vector3f(side * 11.7f, upperLash ? -4.7f : 15.3f, 7.0f), blend);
        reachedTip.z += motion;

        if (targetLocal != null) {
            // Target seeking follows smooth(handDeployment) rather than blend. The target is
            // copied, so the caller's targetLocal is never changed.
            float adaptive = smooth(handDeployment);
            Vector3f clampedTarget = new Vector3f(targetLocal);
            Vector3f targetFromRoot = new Vector3f(clampedTarget).sub(root);
            // Limit how far the tip may reach from its root.
            if (targetFromRoot.length() > 1024f) {
                clampedTarget.set(root).add(targetFromRoot.normalize().mul(1024f));
            }
            reachedTip.lerp(clampedTarget, adaptive);
            resolvedC2.lerp(new Vector3f(root).lerp(clampedTarget, 0.64f)
                    .add(side * 3f, upperLash ? -2f : 2f, 5f), adaptive);
            resolvedC1.lerp(new Vector3f(root).add(side * 4.5f,
                    upperLash ? -1f : 1f, 4.5f), adaptive);
        }

        // Sample the cubic Bezier curve root -> C1 -> C2 -> tip.
        Vector3f[] points = new Vector3f[9];
        // t steps through 0, 0.125 and on up to 1, so points[0] is root and points[8] is
        // reachedTip. At t = 0.5 the four weights are 0.125, 0.375, 0.375 and 0.125.
        for (int i = 0; i < points.length; i++) {
            float t = i / (float) (points.length - 1);
            float inverse = 1f - t;
            Vector3f point = new Vector3f(root).mul(inverse * inverse * inverse)
                    .fma(3f * inverse * inverse * t, resolvedC1);
            point.fma(3f * inverse * t * t, resolvedC2);
            point.fma(t * t * t, reachedTip);
            points[i] = point;
        }
        return points;
    }
}
