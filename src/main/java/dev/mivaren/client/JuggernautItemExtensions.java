/*
 * Supplies the armor model and its animation through the ArmorExtensions callbacks. Both model
 * getters return one of two shared, lazily baked JuggernautArmorModel instances, after copying the
 * vanilla model's state onto it and making only the slot's parts visible. setupModelAnimations
 * then applies the combat pose when the animated model is of that type.
 */
package dev.mivaren.client;

import dev.mivaren.backport.client.ArmorExtensions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Supplies the Juggernaut armor model for each slot and applies its combat pose. */
public final class JuggernautItemExtensions implements ArmorExtensions {
    // Lazily baked; the legs slot uses the inner layer, every other slot the outer layer.
    private JuggernautArmorModel outerModel;
    private JuggernautArmorModel innerModel;

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
        // One instance serves every entity and every non-leg slot, so its state is overwritten
        // from original and its visible parts reset on each call.
        JuggernautArmorModel model = model(slot == EquipmentSlot.LEGS);
        copyProperties(original, model);
        model.setVisibleFor(slot);
        return model;
    }

    @Override
    public net.minecraft.client.model.Model getGenericArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
        // Both paths hand back the same instance.
        return getHumanoidArmorModel(entity, stack, slot, original);
    }

    @Override
    public void setupModelAnimations(LivingEntity entity, ItemStack stack, EquipmentSlot slot, net.minecraft.client.model.Model model,
                                     float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (model instanceof JuggernautArmorModel juggernautModel) {
            juggernautModel.applyCombatPose(entity, partialTick);
        }
    }

    /**
     * Bakes from the client's entity model set on first request, then reuses the result.
     */
    private JuggernautArmorModel model(boolean inner) {
        if (inner) {
            if (innerModel == null) {
                innerModel = new JuggernautArmorModel(Minecraft.m_91087_().m_167973_().m_171103_(JuggernautArmorModel.INNER_LAYER));
            }
            return innerModel;
        }
        if (outerModel == null) {
            outerModel = new JuggernautArmorModel(Minecraft.m_91087_().m_167973_().m_171103_(JuggernautArmorModel.OUTER_LAYER));
        }
        return outerModel;
    }

    /**
     * The raw cast lets the wildcard-typed source copy its properties onto a model with a
     * different type argument.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void copyProperties(HumanoidModel<?> source, HumanoidModel<?> target) {
        ((HumanoidModel) source).m_102872_(target);
    }
}
