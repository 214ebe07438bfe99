/*
 * Client item extensions that armor can implement to hook into ArmorRenderer: one hook poses the
 * armor model before drawing, the other tints each material layer. By default they do nothing and
 * return the color passed in, so the armor renders unchanged.
 */
package dev.mivaren.backport.client;

import dev.mivaren.backport.ArmorMaterial;

import net.minecraft.client.model.Model;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public interface ArmorExtensions extends IClientItemExtensions {
    default void setupModelAnimations(LivingEntity entity, ItemStack stack, EquipmentSlot slot, Model model,
                                      float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                                      float netHeadYaw, float headPitch) {
    }

    default int getArmorLayerTintColor(ItemStack stack, LivingEntity entity, ArmorMaterial.Layer layer,
                                       int layerIndex, int originalColor) {
        return originalColor;
    }
}
