/*
 * Turns normalized progress values into animation numbers for the flamethrower armor. ease and
 * phase map a time window onto a smooth curve from 0 to 1, and arch gives a bump that is zero at
 * both ends. shield and pose combine these into records for the folding shield and both arms.
 * rightMatrix rebuilds the right forearm transform from a Pose, and nozzle reads the flame origin
 * from it, so a Pose must be built before either is called.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.mechanic.FlamethrowerGeometry;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FlamethrowerAnimations {
    /**
     * Degrees-to-radians factor, pi / 180.
     */
    private static final float RAD = 0.017453292F;

    private FlamethrowerAnimations() {}

    /**
     * Smootherstep 6t^5 - 15t^4 + 10t^3 on the clamped input, with zero slope at both ends; 0.25
     * maps to about 0.1035 and 0.5 to 0.5. The output is clamped again so rounding cannot leave
     * the range.
     */
    public static float ease(float value) {
        double t = MathCompat.clamp(value, 0.0F, 1.0F);
        return (float) MathCompat.clamp(t * t * t * (t * (t * 6.0 - 15.0) + 10.0), 0.0, 1.0);
    }

    /**
     * Remaps total so that start gives 0 and end gives 1, then eases. Values outside the window
     * clamp, so phase(0.5, 0.10, 0.78) is ease(0.588...), while any total past 0.78 gives 1.
     */
    public static float phase(float total, float start, float end) {
        return ease((total - start) / (end - start));
    }

    /**
     * Bump 16v^2(1-v)^2, which is 0 at both ends and 1 at v = 0.5; arch(0.25) = 0.5625.
     */
    private static float arch(float value) {
        value = MathCompat.clamp(value, 0.0F, 1.0F);
        return 16.0F * value * value * (1.0F - value) * (1.0F - value);
    }

    public record Shield(
            float unlock,
            float lateral,
            float extensions,
            float standOff
    ) {}

    public static Shield shield(float progress) {
        // unlock eases up over the first 18% and back down over the last 12% of progress. It is
        // therefore 1 only between 0.18 and 0.88 and returns to 0 at 1.
        float unlock = phase(progress, 0.00F, 0.18F) * (1.0F - phase(progress, 0.88F, 1.00F));
        return new Shield(
                unlock,
                phase(progress, 0.10F, 0.78F),
                phase(progress, 0.34F, 1.00F),
                phase(progress, 0.04F, 0.30F)
        );
    }

    public record Arm(
            float amount,
            float x,
            float y,
            float z,
            float pitch,
            float yaw,
            float roll,
            Quaternionf elbow
    ) {}

    public record Pose(Arm right, Arm left, float cameraDraw, float lowering) {}

    public static Pose pose(float progress, float lock, float rawLowering,
                            float rawKick, float pitch, float yaw, boolean crouching) {
        // Mid-draw swing arc, damped while lowering.
        float arc = arch(progress) * (1.0F - 0.55F * ease(rawLowering));
        float aim = ease(lock);
        float visible = phase(progress, 0.00F, 0.90F);
        float support = phase(progress, 0.00F, 0.70F);
        // Crouching raises the shoulder pivot offset from 2 to 5.
        float shoulderY = crouching ? 5.0F : 2.0F;
        float rightPitch = FlamethrowerGeometry.upperPitch(pitch, aim)
                + rawKick * 0.8F * RAD;
        // The geometric elbow bend ramps in from 4% progress. The swing arc bends it back by up to
        // pi/15 (12 degrees) at mid-draw. The recoil kick added to the upper arm is taken off
        // again here, scaled by visible.
        float rightElbow = FlamethrowerGeometry.elbowPitch(aim) * phase(progress, 0.04F, 1.00F)
                - (float) Math.PI / 15.0F * arc
                - rawKick * 0.8F * RAD * visible;
        Arm right = new Arm(
                visible,
                -5.0F,
                shoulderY,
                0.0F,
                rightPitch,
                yaw,
                0.13F * arc,
                new Quaternionf().rotationX(rightElbow)
        );

        float leftYaw = yaw * 0.35F;
        Quaternionf leftUpperFinal = new Quaternionf().rotationZYX(0.150F, leftYaw, -65.0F * RAD);
        Quaternionf leftForearmFinal = new Quaternionf()
                .rotationY(leftYaw)
                .rotateZ(78.0F * RAD)
                .rotateY((float) Math.PI / 2.0F);
        // localGrip is the forearm orientation relative to the upper arm, so the upper rotation
        // times the elbow rotation gives leftForearmFinal. conjugate() changes leftUpperFinal in
        // place, and leftUpperFinal is not read afterwards.
        Quaternionf localGrip = leftUpperFinal.conjugate().mul(leftForearmFinal);
        // The left arm fades in by support, which is complete at 70%. Its z offset ramps in over
        // the first 55% and ends at -1.72 when aim is 0 or -1.9 at full aim. From 22% on, the
        // elbow turns from identity to localGrip.
        Arm left = new Arm(
                support,
                5.00F + 0.45F * arc,
                shoulderY,
                (-1.9F + 0.18F * (1.0F - aim)) * phase(progress, 0.00F, 0.55F),
                -65.0F * RAD,
                leftYaw,
                0.150F - 0.27F * arc,
                new Quaternionf().slerp(localGrip, phase(progress, 0.22F, 1.00F))
        );
        // The camera draw completes at 95% progress, and lowering is only clamped to 0..1.
        return new Pose(right, left, phase(progress, 0.00F, 0.95F), MathCompat.clamp(rawLowering, 0.0F, 1.0F));
    }

    /**
     * Translation blends from the rest pivot (-5, 2, 0) toward the arm offset by amount, and
     * rotation slerps from identity, so amount 0 leaves the arm at rest. The fixed (-1, 4.875, 0)
     * step moves to the elbow pivot before the elbow rotation is applied, the same chain
     * FlamethrowerArmorModel.updateHose builds.
     */
    public static Matrix4f rightMatrix(Pose pose) {
        Arm r = pose.right;
        Quaternionf arm = new Quaternionf().slerp(new Quaternionf().rotationZYX(r.roll, r.yaw, r.pitch), r.amount);
        return new Matrix4f()
                .translation(
                        -5.0F + (r.x + 5.0F) * r.amount,
                        2.0F + (r.y - 2.0F) * r.amount,
                        r.z * r.amount
                )
                .rotate(arm)
                .translate(-1.0F, 4.875F, 0.0F)
                .rotate(r.elbow);
    }

    /** The FP flame is attached at the independent right armor elbow, not at the hand. */
    public static Vector3f nozzle(Pose pose) {
        return rightMatrix(pose).transformPosition(new Vector3f(-3.375F, 6.9375F, 0.0F));
    }

    /**
     * Zero outside the first five ticks of movement; inside them it is an arch that peaks at 1 at
     * 2.5 ticks, and 1.25 ticks gives 0.5625.
     */
    public static float pressure(float movementTicks) {
        return movementTicks < 0.0F || movementTicks >= 5.0F ? 0.0F : arch(movementTicks / 5.0F);
    }
}
