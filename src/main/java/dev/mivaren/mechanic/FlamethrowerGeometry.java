/*
 * Builds the right arm as a chain of matrix transforms driven by head pitch, head-to-body yaw and
 * firing progress. It maps a fixed point on that arm into world space as the nozzle. frontal tests
 * whether an incoming horizontal direction lies within 60 degrees of facing.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Pure server-side construction of the held weapon and its flame nozzle. */
public final class FlamethrowerGeometry {
        public static final float ELBOW = 4.875F;

        /** Shoulder pitch: follows the clamped head pitch and lifts further while firing. */
        public static float upperPitch(float headPitch, float firing) {
                // Example: head pitch 80 clamps to 65; at firing 1 the sum is -53 - 12 + 65 = 0
                // degrees before the radian conversion.
                return (-53F - 12F * firing + MathCompat.clamp(headPitch, -65F, 65F)) * 0.017453292F;
        }

        /** Elbow flex, easing slightly as firing ramps up. */
        public static float elbowPitch(float firing) {
                // Gives -27 degrees idle and -25 at full firing.
                return (-27F - -2F * firing) * 0.017453292F;
        }

        /** Arm yaw following the head relative to the body, limited to 55 degrees either way. */
        public static float aimYaw(float headYaw, float bodyYaw) {
                // The difference is wrapped before clamping, so 350 becomes -10, not 55.
                return Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -55F, 55F) * 0.017453292F;
        }

        public static Matrix4f right(float headPitch, float headYaw, float bodyYaw, float firing,
                        boolean crouching) {
                // Order matters: shoulder offset, yaw, shoulder pitch, move to the elbow, then
                // elbow pitch, so a forearm-local point ends in body space.
                return new Matrix4f()
                                .translation(-5F, crouching ? 5F : 2F, 0F)
                                .rotateY(aimYaw(headYaw, bodyYaw))
                                .rotateX(upperPitch(headPitch, firing))
                                .translate(-1F, ELBOW, 0F)
                                .rotateX(elbowPitch(firing));
        }

    public static Vec3 nozzle(LivingEntity player) { return nozzle(player, 1f); }

    public static Vec3 nozzle(LivingEntity player, float firing) {
                Vector3f local = right(player.m_146909_(), player.m_6080_(), player.f_20883_, firing,
                                player.m_6047_())
                                .transformPosition(new Vector3f(-3.375F, 6.9375F, 0F));
        // Rotates local x/z by body yaw and scales every axis by the same factor. y is flipped
        // about 24 so larger model y sits lower, plus a 0.01 lift.
        double yaw = player.f_20883_ * 0.017453292F, scale = 0.05859375;
        return player.m_20182_().m_82520_((local.x * Math.cos(yaw) + local.z * Math.sin(yaw)) * scale,
                        0.01 + (24F - local.y) * scale, (local.x * Math.sin(yaw) - local.z * Math.cos(yaw)) * scale);
    }

    /**
     * Uses only x and z; a zero horizontal vector on either side gives false. Example: incoming
     * (1,0,1) against facing (1,0,0) has cosine about 0.707, which is at least 0.5, so it is
     * frontal.
     */
    public static boolean frontal(Vec3 facing, Vec3 incoming) {
        double incomingLength = Math.sqrt(incoming.f_82479_ * incoming.f_82479_ + incoming.f_82481_ * incoming.f_82481_),
                facingLength = Math.sqrt(facing.f_82479_ * facing.f_82479_ + facing.f_82481_ * facing.f_82481_);
        return incomingLength > 1.0e-5 && facingLength > 1.0e-5
                && (facing.f_82479_ * incoming.f_82479_ + facing.f_82481_ * incoming.f_82481_) / (incomingLength * facingLength) >= 0.5;
    }

    private FlamethrowerGeometry() {}
}
