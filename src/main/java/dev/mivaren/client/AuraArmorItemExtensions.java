/*
 * Hands Forge the armor model for each equipment slot. It keeps one model per slot, shared by
 * every wearer, so each request passes it to the original model's m_102872_ and prepares it for
 * that wearer before returning it. The cache is cleared whenever the client's baked model set is a
 * different object.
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

/** Supplies one Aura Armor model per slot, rebuilt whenever the baked model set changes. */
public final class AuraArmorItemExtensions implements IClientItemExtensions {
    private final EnumMap<EquipmentSlot, AuraArmorModel> models = new EnumMap<>(EquipmentSlot.class);
    /**
     * Object is enough because the field is only compared by reference.
     */
    private Object modelSet;

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity wearer, ItemStack stack,
            EquipmentSlot slot, HumanoidModel<?> original) {
        Minecraft mc = Minecraft.m_91087_();
        EntityModelSet baked = mc.m_167973_();
        // Reference comparison detects a reload, after which models from the old set are thrown
        // away.
        if (modelSet != baked) {
            models.clear();
            modelSet = baked;
        }
        // A model is baked only the first time its slot is asked for after a reset.
        AuraArmorModel model = models.computeIfAbsent(slot,
                s -> new AuraArmorModel(baked.m_171103_(AuraArmorModel.id(s))));
        ((HumanoidModel) original).m_102872_(model);
        // The client's partial tick is passed in, because Forge supplies none.
        model.prepare(slot, wearer, mc.m_91296_());
        return model;
    }

    @Override
    public Model getGenericArmorModel(LivingEntity wearer, ItemStack stack, EquipmentSlot slot,
            HumanoidModel<?> original) {
        // Generic requests reuse the humanoid path and its cache.
        return getHumanoidArmorModel(wearer, stack, slot, original);
    }
}
