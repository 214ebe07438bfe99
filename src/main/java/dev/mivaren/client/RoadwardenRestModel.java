/*
 * Builds an absolute seated pose on a RoadwardenArmorModel from a progress value. Six parts and
 * all their children are first reset, then positions and rotations are set as fixed amounts scaled
 * by eased progress, with the head blended from the given headYaw and headPitch toward fixed
 * values. A small sine term on age adds a breathing motion. Extra children are posed only when
 * f_102811_ has an "armor" child.
 */
package dev.mivaren.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class RoadwardenRestModel {
    private RoadwardenRestModel() { }

    public static void pose(RoadwardenArmorModel model, float progress, float age, float headYaw, float headPitch) {
        // Reset every part to its initial pose before applying the absolute rest pose.
        for (ModelPart part : new ModelPart[] { model.f_102808_, model.f_102810_, model.f_102812_,
                model.f_102811_, model.f_102814_, model.f_102813_ }) {
            part.getAllParts().forEach(ModelPart::resetPose);
        }

        float eased = RoadwardenPose.smooth(progress);
        // Amplitude 0.015 scaled by eased; at 0.045 per unit of age, one cycle takes about 140
        // units.
        float breath = Mth.sin(age * 0.045F) * 0.015F * eased;

        // Lower the upper body onto the seat.
        model.f_102810_.f_104201_ = 5.7F * eased;
        model.f_102810_.f_104203_ = 0.10F * eased + breath;

        model.f_102808_.f_104201_ = 5.7F * eased;
        model.f_102808_.f_104202_ = -0.55F * eased;
        model.f_102808_.f_104203_ = Mth.lerp(eased, headPitch, 0.43F) + breath;
        model.f_102808_.f_104204_ = Mth.lerp(eased, headYaw, 0.0F);

        // f_102813_ and f_102814_ are mirrored sideways by 1.25 and both drop by the shared 5.7.
        model.f_102813_.f_104200_ = -1.9F - 1.25F * eased;
        model.f_102813_.f_104201_ = 12.0F + 5.7F * eased;
        model.f_102813_.f_104203_ = -1.75F * eased;
        model.f_102813_.f_104204_ = 0.12F * eased;
        model.f_102813_.getChild("knee").f_104203_ = 1.30F * eased;

        model.f_102814_.f_104201_ = 12.0F + 5.7F * eased;
        model.f_102814_.f_104200_ = 1.9F + 1.25F * eased;
        model.f_102814_.f_104203_ = -1.25F * eased;
        model.f_102814_.f_104204_ = -0.12F * eased;
        model.f_102814_.getChild("knee").f_104203_ = 0.40F * eased;

        model.f_102811_.f_104201_ = 2.0F + 5.7F * eased;
        model.f_102812_.f_104201_ = 2.0F + 5.7F * eased;
        model.f_102811_.f_104203_ = -0.39F * eased + breath;
        model.f_102811_.f_104205_ = 0.10F * eased;
        model.f_102812_.f_104203_ = -0.32F * eased + breath;
        model.f_102812_.f_104205_ = -0.14F * eased;

        // Assumes f_102812_ and f_102810_ carry the matching children whenever f_102811_ has
        // "armor".
        if (model.f_102811_.hasChild("armor")) {
            // Keep the elbows straight.
            model.f_102811_.getChild("armor").getChild("elbow").f_104203_ = 0.0F;
            model.f_102812_.getChild("armor").getChild("elbow").f_104203_ = 0.0F;
            // Drape the cape and its hem while seated.
            model.f_102810_.getChild("travelling_cape").f_104203_ = 0.32F * eased;
            model.f_102810_.getChild("travelling_cape").getChild("loose_hem").f_104203_ = 0.35F * eased;
            // Enlarge the stowed shield and raise it as the rest begins.
            ModelPart shield = model.f_102810_.getChild("stowed_shield");
            shield.f_233554_ = 1.2F;
            shield.f_233553_ = 1.2F;
            // progress * 1.8 reaches 1 at progress of about 0.56, so the shield finishes rising
            // from 6.35 to 2.4 before the rest is halfway through.
            float placement = RoadwardenPose.smooth(Math.min(1.0F, progress * 1.8F));
            shield.f_104201_ = Mth.lerp(placement, 6.35F, 2.4F);
        }
    }
}
