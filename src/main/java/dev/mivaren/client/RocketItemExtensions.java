/*
 * Supplies the rocket armor model for a worn item. It keeps one RocketArmorModel per equipment
 * slot, built from the current baked model set and rebuilt whenever that set changes. Generic
 * model requests go through the same humanoid path.
 */
package dev.mivaren.client;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class RocketItemExtensions implements IClientItemExtensions {
    /**
     * Every wearer shares one instance per slot, so prepare must run on each request.
     */
    private final EnumMap<EquipmentSlot, RocketArmorModel> models = new EnumMap<>(EquipmentSlot.class);
    private Object modelSet;

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity wearer, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
        EntityModelSet baked = Minecraft.m_91087_().m_167973_();
        // This is an identity check: a new set instance empties the cache, so the models are
        // rebuilt from fresh layers.
        if (modelSet != baked) {
            models.clear();
            modelSet = baked;
        }
        RocketArmorModel model = models.computeIfAbsent(slot, armorSlot -> RocketArmorModel.create(baked.m_171103_(RocketArmorModel.id(armorSlot))));
        ((HumanoidModel) original).m_102872_(model);
        // prepare runs after the call on original, so its per-wearer settings are the last ones
        // made on the shared model.
        model.prepare(slot, wearer);
        return model;
    }

    @Override
    public Model getGenericArmorModel(LivingEntity wearer, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
        return getHumanoidArmorModel(wearer, stack, slot, original);
    }
}
