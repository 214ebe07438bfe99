package dev.mivaren.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class RoadwardenRestModel {
    private RoadwardenRestModel() { }

    public static void pose(RoadwardenArmorModel model, float progress, float age, float headYaw, float headPitch) {
        // Reset every part to its initial pose before applying the absolute rest pose.
        for (ModelPart part : new ModelPart[] { model.head, model.body, model.leftArm,
                model.rightArm, model.leftLeg, model.rightLeg }) {
            part.getAllParts().forEach(ModelPart::resetPose);
        }

        // Every offset below is multiplied by eased, so progress 0 leaves the reset pose and the
        // animated head angles.
        float eased = RoadwardenPose.smooth(progress);
        float breath = Mth.sin(age * 0.045F) * 0.015F * eased;

        // Lower the upper body onto the seat.
        model.body.y = 5.7F * eased;
        model.body.xRot = 0.10F * eased + breath;

        model.head.y = 5.7F * eased;
        model.head.z = -0.55F * eased;
        // Head blends from the live look angles to a fixed downward tilt as the pose eases in.
        model.head.xRot = Mth.lerp(eased, headPitch, 0.43F) + breath;
        model.head.yRot = Mth.lerp(eased, headYaw, 0.0F);

        model.rightLeg.x = -1.9F - 1.25F * eased;
        model.rightLeg.y = 12.0F + 5.7F * eased;
        model.rightLeg.xRot = -1.75F * eased;
        model.rightLeg.yRot = 0.12F * eased;
        model.rightLeg.getChild("knee").xRot = 1.30F * eased;

        model.leftLeg.y = 12.0F + 5.7F * eased;
        model.leftLeg.x = 1.9F + 1.25F * eased;
        model.leftLeg.xRot = -1.25F * eased;
        model.leftLeg.yRot = -0.12F * eased;
        model.leftLeg.getChild("knee").xRot = 0.40F * eased;

        model.rightArm.y = 2.0F + 5.7F * eased;
        model.leftArm.y = 2.0F + 5.7F * eased;
        model.rightArm.xRot = -0.39F * eased + breath;
        model.rightArm.zRot = 0.10F * eased;
        model.leftArm.xRot = -0.32F * eased + breath;
        model.leftArm.zRot = -0.14F * eased;

        // Armour-only children are looked up only if the right arm has the armor child.
        if (model.rightArm.hasChild("armor")) {
            // Keep the elbows straight.
            model.rightArm.getChild("armor").getChild("elbow").xRot = 0.0F;
            model.leftArm.getChild("armor").getChild("elbow").xRot = 0.0F;
            // Drape the cape and its hem while seated.
            model.body.getChild("travelling_cape").xRot = 0.32F * eased;
            model.body.getChild("travelling_cape").getChild("loose_hem").xRot = 0.35F * eased;
            // Enlarge the stowed shield and raise it as the rest begins.
            ModelPart shield = model.body.getChild("stowed_shield");
            shield.yScale = 1.2F;
            shield.xScale = 1.2F;
            // The shield rises at 1.8 times rest speed, reaching its raised height at progress
            // about 0.56.
            float placement = RoadwardenPose.smooth(Math.min(1.0F, progress * 1.8F));
            shield.y = Mth.lerp(placement, 6.35F, 2.4F);
        }
    }
}
