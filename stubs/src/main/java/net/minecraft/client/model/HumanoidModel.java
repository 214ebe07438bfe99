// Stand-in for the host class net.minecraft.client.model.HumanoidModel.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public enum ArmPose {
        ;
    }
}
