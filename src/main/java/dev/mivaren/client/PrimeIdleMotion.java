package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Small motion helpers for the Prime Idle pose. */
public final class PrimeIdleMotion {
    private PrimeIdleMotion() {
    }

    /** Arm path progress for an idle phase: the phase itself, held to 0..1. */
    public static float arms(float phase) {
        // Out-of-range phases hold at the ends: -0.2 gives 0 and 1.5 gives 1. A NaN phase comes
        // back as NaN.
        return MathCompat.clamp(phase, 0.0F, 1.0F);
    }

    /**
     * ZYX Euler angles of a rotation, as x, y and z, in the order ModelPart rotations are applied.
     */
    public static Vector3f angles(Quaternionf rotation) {
        // Writes into a new vector each call, so callers may keep the result.
        return rotation.getEulerAnglesZYX(new Vector3f());
    }
}
