package dev.mivaren.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Supplies the Brawler armor model. One outer and one inner instance are shared by every wearer,
 * so per-wearer state has to be set on each call.
 */
public final class BrawlerItemExtensions implements IClientItemExtensions {
    /**
     * Cached models, tied to the model set they were baked from.
     */
    private BrawlerArmorModel outer, inner;
    private Object modelSet;

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
            EquipmentSlot slot, HumanoidModel<?> original) {
        EntityModelSet models = Minecraft.m_91087_().m_167973_();
        // Rebuilds when a new model set object turns up, for example after a resource reload.
        if (modelSet != models || outer == null) {
            modelSet = models;
            outer = new BrawlerArmorModel(models.m_171103_(BrawlerArmorModel.OUTER_LAYER));
            inner = new BrawlerArmorModel(models.m_171103_(BrawlerArmorModel.INNER_LAYER));
        }
        // The legs slot uses the inner layer, which carries the bottle belt.
        BrawlerArmorModel selected = slot == EquipmentSlot.LEGS ? inner : outer;
        ((HumanoidModel) original).m_102872_(selected);
        // Set after the pose copy on every call, because the shared models would otherwise keep
        // the previous wearer's visibility and bottle count.
        selected.setVisibleFor(slot);
        // The belt shows as many bottles as the wearer has left.
        selected.showAvailableBottles(ClientBrawlerState.available(entity.m_19879_()));
        return selected;
    }

    @Override
    public Model getGenericArmorModel(LivingEntity entity, ItemStack stack,
            EquipmentSlot slot, HumanoidModel<?> original) {
        // Uses the same path as the humanoid model, so both callers get identical setup.
        return getHumanoidArmorModel(entity, stack, slot, original);
    }
}
