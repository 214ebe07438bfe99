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

/** Supplies one flamethrower armor model per slot, rebuilt whenever the baked model set changes. */
public final class FlamethrowerItemExtensions implements IClientItemExtensions {
    /**
     * Filled lazily, one model per slot, and emptied when the model set changes. Each model is
     * shared by all wearers of that slot.
     */
    private final EnumMap<EquipmentSlot, FlamethrowerArmorModel> models = new EnumMap<>(EquipmentSlot.class);
    private Object modelSet;

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity wearer, ItemStack stack,
            EquipmentSlot slot, HumanoidModel<?> original) {
        Minecraft mc = Minecraft.m_91087_();
        EntityModelSet baked = mc.m_167973_();
        // A new baked model set means old parts are stale, so per-slot models are built again.
        if (modelSet != baked) {
            models.clear();
            modelSet = baked;
        }
        // Each slot has its own layer, holding only that slot's parts.
        FlamethrowerArmorModel model = models.computeIfAbsent(slot,
                s -> new FlamethrowerArmorModel(baked.m_171103_(FlamethrowerArmorModel.layerId(s))));
        // The vanilla pose is copied first; the ability pose (arms, shield, burner) is laid on top
        // in third person. Layers without the elbows return from ability at once.
        ((HumanoidModel) original).m_102872_(model);
        // Runs on every call after the copy, since the shared model otherwise holds only the
        // copied vanilla pose and no ability pose for this wearer.
        model.ability(wearer, mc.m_91296_(), false);
        return model;
    }

    @Override
    public Model getGenericArmorModel(LivingEntity wearer, ItemStack stack, EquipmentSlot slot,
            HumanoidModel<?> original) {
        // Uses the same path as the humanoid model, so both callers get the same per-slot model.
        return getHumanoidArmorModel(wearer, stack, slot, original);
    }
}
