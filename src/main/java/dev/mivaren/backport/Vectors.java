/*
 * Converts pitch and yaw in degrees to a look vector. 0.017453292 is π/180, and yaw is negated
 * before use. The pitch term alone sets y and also scales x and z.
 */
package dev.mivaren.backport;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class Vectors {
    /** Look vector for the given pitch and yaw in degrees. */
    public static Vec3 view(float pitch, float yaw) {
        float pitchRadians = pitch * 0.017453292F;
        float yawRadians = -yaw * 0.017453292F;
        return new Vec3(
                Mth.m_14031_(yawRadians) * Mth.m_14089_(pitchRadians),
                -Mth.m_14031_(pitchRadians),
                Mth.m_14089_(yawRadians) * Mth.m_14089_(pitchRadians));
    }
}
