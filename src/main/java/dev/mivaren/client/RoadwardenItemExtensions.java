/*
 * Supplies the Roadwarden armor model for every slot, choosing a resting or normal model for the
 * wearer and posing it before it is returned for rendering.
 */
package dev.mivaren.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class RoadwardenItemExtensions implements IClientItemExtensions {
    /**
     * All four are rebuilt together, and the rest models are built from their own layer
     * definitions.
     */
    private RoadwardenArmorModel outer, inner, restOuter, restInner;
    private Object modelSet;

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                                                  EquipmentSlot slot, HumanoidModel<?> base) {
        EntityModelSet set = Minecraft.m_91087_().m_167973_();
        // The rebuild happens whenever the game's entity model set is a different object, compared
        // by identity.
        if (modelSet != set || outer == null) {
            modelSet = set;
            outer = new RoadwardenArmorModel(set.m_171103_(RoadwardenArmorModel.OUTER_LAYER));
            inner = new RoadwardenArmorModel(set.m_171103_(RoadwardenArmorModel.INNER_LAYER));
            restOuter = new RoadwardenArmorModel(RoadwardenArmorModel.createRestLayer(false).m_171564_());
            restInner = new RoadwardenArmorModel(RoadwardenArmorModel.createRestLayer(true).m_171564_());
        }
        float partial = Minecraft.m_91087_().m_91296_();
        // Non-players never rest.
        float rest = entity instanceof Player player ? RoadwardenRestClient.phase(player, partial) : 0.0F;
        // The legs slot uses the inner layer and every other slot the outer one.
        RoadwardenArmorModel model = rest > 0.0F ? (slot == EquipmentSlot.LEGS ? restInner : restOuter) : (slot == EquipmentSlot.LEGS ? inner : outer);
        ((HumanoidModel) base).m_102872_(model);
        model.setVisibleFor(slot);
        if (rest > 0.0F) {
            // Yaw is head yaw minus body yaw; it and the pitch are converted to radians.
            RoadwardenRestModel.pose(model, rest, entity.f_19797_ + partial,
                    (entity.m_6080_() - entity.f_20883_) * 0.017453292F,
                    entity.m_146909_() * 0.017453292F);
        } else {
            model.applyVisualPose(entity, partial);
        }
        return model;
    }

    @Override
    public Model getGenericArmorModel(LivingEntity entity, ItemStack stack,
                                      EquipmentSlot slot, HumanoidModel<?> base) {
        // Returns the same posed model as the humanoid path.
        return getHumanoidArmorModel(entity, stack, slot, base);
    }
}
