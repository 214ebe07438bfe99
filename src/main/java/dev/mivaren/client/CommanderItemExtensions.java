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

/**
 * Supplies the commander armor model for each equipment slot, cached per baked model set.
 */
public final class CommanderItemExtensions implements IClientItemExtensions {
    private final EnumMap<EquipmentSlot, CommanderArmorModel> models = new EnumMap<>(EquipmentSlot.class);
    /**
     * Identity of the baked model set last used to build the cached models.
     */
    private Object modelSet;

    /** Drops the cached models so they are rebuilt on next use. */
    public void invalidate() {
        models.clear();
        modelSet = null;
    }

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity wearer, ItemStack stack,
                                                  EquipmentSlot slot, HumanoidModel<?> original) {
        Minecraft mc = Minecraft.m_91087_();
        EntityModelSet baked = mc.m_167973_();
        // A reference comparison: when the game replaces its baked model set, every cached model
        // is dropped and rebuilt against the new one.
        if (modelSet != baked) {
            invalidate();
            modelSet = baked;
        }

        // One model per slot, created lazily from the baked layer for that slot.
        CommanderArmorModel model = models.computeIfAbsent(slot,
                s -> new CommanderArmorModel(baked.m_171103_(CommanderArmorModel.id(s))));
        // Copy the wearer's current pose onto the armor model before preparing it.
        ((HumanoidModel) original).m_102872_(model);
        model.prepare(slot, wearer, mc.m_91296_());
        return model;
    }

    @Override
    public Model getGenericArmorModel(LivingEntity wearer, ItemStack stack,
                                      EquipmentSlot slot, HumanoidModel<?> original) {
        // The generic model is the same per-slot humanoid model.
        return getHumanoidArmorModel(wearer, stack, slot, original);
    }
}
