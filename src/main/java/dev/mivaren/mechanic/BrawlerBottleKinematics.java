package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;

import org.joml.Quaternionf;

/**
 * Shared first-person object pose for the Brawler bottle.
 */
public final class BrawlerBottleKinematics {
    /**
     * Degrees to radians, about pi / 180.
     */
    private static final float DEG_TO_RAD = 0.0174532925f;

    /** Right-arm-local x/y/z release angles, in radians. */
    public static final float RELEASE_ARM_X = -1.6f;
    public static final float RELEASE_ARM_Y = -0.18f;
    public static final float RELEASE_ARM_Z = 0.30f;

    private BrawlerBottleKinematics() {
    }

    /** Pitch offset, in radians, added to the release pose while aiming. */
    public static float aimPitchOffset(float viewPitch) {
        // View pitch is clamped to ±60° and then scaled by 0.35, so 60° adds about 0.367 rad.
        return MathCompat.clamp(viewPitch, -60.0f, 60.0f) * DEG_TO_RAD * 0.35f;
    }

    /**
     * Owner frame to first-person item-display frame.
     *
     * <ol>
     *   <li>Cancel the owner's render yaw.</li>
     *   <li>Apply local 180° Z.</li>
     *   <li>Apply the right-hand release offset.</li>
     *   <li>Apply local -90° X and 180° Y.</li>
     * </ol>
     */
    public static Quaternionf releaseRotation(float bodyYawDegrees, float viewPitch) {
        // JOML's rotate calls post-multiply, so the steps apply in the listed order within the
        // chained frame; reordering them changes the pose.
        return new Quaternionf()
            .rotationY((180.0f - bodyYawDegrees) * DEG_TO_RAD)
            .rotateZ((float) Math.PI)
            .rotateZYX(
                RELEASE_ARM_Z,
                RELEASE_ARM_Y,
                RELEASE_ARM_X + aimPitchOffset(viewPitch))
            .rotateX(-(float) Math.PI * 0.5f)
            .rotateY((float) Math.PI);
    }
}
