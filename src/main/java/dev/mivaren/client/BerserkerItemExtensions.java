/*
 * Supplies the custom armor models for the Berserker item on the client. Four models (plain and
 * full-set, outer and inner layer) are built from the current entity model set and rebuilt when
 * that set changes. Each request picks one by full-set state and slot, copies the vanilla model's
 * state into it, then sets per-slot visibility and sword mode; one shared instance serves every
 * entity, so this setup runs on every call.
 */
package dev.mivaren.client;

import dev.mivaren.item.BerserkerArmorItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class BerserkerItemExtensions implements IClientItemExtensions {
    private BerserkerArmorModel outer, inner, fullOuter, fullInner;
    /**
     * Holds the model set the cache was built from; it is compared by identity only.
     */
    private Object modelSet;

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
            EquipmentSlot slot, HumanoidModel<?> original) {
        EntityModelSet models = Minecraft.m_91087_().m_167973_();
        if (modelSet != models || outer == null) {
            // Rebuild the models whenever the model set is reloaded.
            modelSet = models;
            outer = new BerserkerArmorModel(models.m_171103_(BerserkerArmorModel.OUTER_LAYER));
            inner = new BerserkerArmorModel(models.m_171103_(BerserkerArmorModel.INNER_LAYER));
            fullOuter = new BerserkerArmorModel(models.m_171103_(BerserkerArmorModel.FULL_OUTER_LAYER));
            fullInner = new BerserkerArmorModel(models.m_171103_(BerserkerArmorModel.FULL_INNER_LAYER));
        }
        // Full-set variants while the whole set is worn; the legs slot uses the inner layer.
        BerserkerArmorModel selected = BerserkerArmorItem.hasFullSet(entity)
                ? (slot == EquipmentSlot.LEGS ? fullInner : fullOuter)
                : (slot == EquipmentSlot.LEGS ? inner : outer);
        ((HumanoidModel) original).m_102872_(selected);
        // Visibility and sword mode must be set on each call, because the same model instance is
        // reused across slots and entities.
        selected.setVisibleFor(slot);
        selected.swordMode(entity);
        return selected;
    }

    @Override
    public Model getGenericArmorModel(LivingEntity entity, ItemStack stack,
            EquipmentSlot slot, HumanoidModel<?> original) {
        return getHumanoidArmorModel(entity, stack, slot, original);
    }
}
