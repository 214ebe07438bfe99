/*
 * Places the first-person flamethrower in view space. base applies the translation and mirrored
 * scale to the PoseStack, offsetArm moves arm parts by matching offsets in model units, and nozzle
 * maps the animated nozzle through the same offsets and drop.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Vector3f;

final class FlamethrowerFirstPersonPose {
    static final float SCALE = 0.9375f;
    static final float BASE_Y = -0.05f;
    static final float BASE_Z = -0.7f;
    static final float DRAW_DROP = 0.2f;
    static final float STOW_DROP = 0.65f;
    static final float RIGHT_X = 0.36f;
    static final float RIGHT_Y = -0.12f;
    static final float LEFT_X = -0.56f;
    static final float LEFT_Y = -0.24f;

    private FlamethrowerFirstPersonPose() {
    }

    /**
     * (0.2 + 0.45 × ease(lowering)) times (1 − cameraDraw), so the drop vanishes when cameraDraw
     * is 1.
     */
    private static float drop(FlamethrowerAnimations.Pose pose) {
        float settling = 0.45F * FlamethrowerAnimations.ease(pose.lowering());
        return (DRAW_DROP + settling) * (1 - pose.cameraDraw());
    }

    static void base(PoseStack poses, FlamethrowerAnimations.Pose pose) {
        poses.m_252880_(0, BASE_Y - drop(pose), BASE_Z);
        poses.m_85841_(-SCALE, -SCALE, SCALE);
    }

    static void offsetArm(ModelPart arm, boolean right) {
        float x = right ? RIGHT_X : LEFT_X;
        float y = right ? RIGHT_Y : LEFT_Y;
        // Multiplying by 16/SCALE turns block offsets into model units: 0.36 × 16/0.9375 = 6.144.
        arm.f_104200_ -= x * 16 / SCALE;
        arm.f_104201_ -= y * 16 / SCALE;
    }

    static Vector3f nozzle(FlamethrowerAnimations.Pose pose) {
        Vector3f point = FlamethrowerAnimations.nozzle(pose).mul(-0.05859375F, -0.05859375F, 0.05859375F);
        return point.add(RIGHT_X, -0.17F - drop(pose), BASE_Z);
    }
}
