// Stand-in for the host class net.minecraft.client.model.ArmedModel.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.HumanoidArm;

/** A model with arms: moves the pose to a hand, where held items are drawn. */
public interface ArmedModel {
    void translateToHand(HumanoidArm arm, PoseStack poses);
}
