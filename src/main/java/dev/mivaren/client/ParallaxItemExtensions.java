/*
 * Supplies the Parallax armor model for a slot. It keeps one outer and one inner model built from
 * the client's current entity model set. It picks one by slot, copies the given model's pose into
 * it and limits the visible parts to the slot. Last, it applies the wearer's visual pose.
 */
package dev.mivaren.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class ParallaxItemExtensions implements IClientItemExtensions {
    private ParallaxArmorModel outer, inner;
    /**
     * Kept only for an identity check; when the client returns a different model set, both models
     * are rebuilt from it.
     */
    private Object modelSet;

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                                                  EquipmentSlot slot, HumanoidModel<?> base) {
        EntityModelSet set = Minecraft.m_91087_().m_167973_();
        // The outer == null check makes the first call build the models whatever modelSet holds.
        if (modelSet != set || outer == null) {
            modelSet = set;
            outer = new ParallaxArmorModel(set.m_171103_(ParallaxArmorModel.OUTER_LAYER));
            inner = new ParallaxArmorModel(set.m_171103_(ParallaxArmorModel.INNER_LAYER));
        }
        // The legs slot uses the inner layer, the others use the outer one.
        ParallaxArmorModel model = slot == EquipmentSlot.LEGS ? inner : outer;
        ((HumanoidModel) base).m_102872_(model);
        model.setVisibleFor(slot);
        // One model object serves every wearer and is reposed on each call. The pose comes after
        // the copy and the visibility step, so it works on the copied pose.
        model.applyVisualPose(entity, Minecraft.m_91087_().m_91296_());
        return model;
    }

    @Override
    public Model getGenericArmorModel(LivingEntity entity, ItemStack stack,
                                      EquipmentSlot slot, HumanoidModel<?> base) {
        return getHumanoidArmorModel(entity, stack, slot, base);
    }
}
