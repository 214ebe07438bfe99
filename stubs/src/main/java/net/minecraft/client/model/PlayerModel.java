// Stand-in for the host class net.minecraft.client.model.PlayerModel.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
}
