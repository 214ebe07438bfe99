/*
 * Supplies the armor model for worn pieces: a lazily built MivaRenModel serves the LEGS slot and a
 * second one serves every other slot, each re-posed from the renderer's original model and limited
 * to the slot being drawn. Humanoid and generic model requests both go through the same path. When
 * setupModelAnimations receives one of these models, it feeds it the chest stack's GRAVITY_CHARGE
 * and GRAVITY_COOLDOWN values with a fractional time. The two cached instances are therefore
 * shared state that is posed, masked and animated on each call.
 */
package dev.mivaren.client;

import dev.mivaren.backport.client.ArmorExtensions;
import dev.mivaren.backport.component.ItemData;
import dev.mivaren.registry.ModDataComponents;
import dev.mivaren.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class GravitonItemExtensions implements ArmorExtensions
{
    private MivaRenModel outerModel;
    private MivaRenModel innerModel;

    @Override public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original)
    {
        // Only LEGS selects the inner-layer model, while all other slots share the outer one.
        // Because one instance is reused across slots and entities, the pose copy and slot
        // visibility are reapplied on every call rather than once.
        MivaRenModel model = this.model(slot == EquipmentSlot.LEGS);
        copyProperties(original, model);
        model.setVisibleFor(slot);
        return model;
    }

    @Override public Model getGenericArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original)
    {
        return this.getHumanoidArmorModel(entity, stack, slot, original);
    }

    @Override public void setupModelAnimations(LivingEntity entity, ItemStack stack, EquipmentSlot slot, Model model, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch)
    {
        if (model instanceof MivaRenModel gravitonModel) {
            ItemStack core = entity.m_6844_(EquipmentSlot.CHEST);
            // Charge and cooldown fall back to 0 when the chest stack is not GRAVITON_CHESTPLATE
            // or lacks the component. Pieces worn without that chestplate therefore animate with
            // charge 0 and cooldown 0.
            int charge = core.m_150930_(ModItems.GRAVITON_CHESTPLATE.get()) ? ItemData.getOrDefault(core, ModDataComponents.GRAVITY_CHARGE.get(), 0) : 0;
            int cooldown = core.m_150930_(ModItems.GRAVITON_CHESTPLATE.get()) ? ItemData.getOrDefault(core, ModDataComponents.GRAVITY_COOLDOWN.get(), 0) : 0;
            gravitonModel.animateCore(entity, charge, cooldown, entity.f_19797_ + partialTick);
        }
    }

    /**
     * Each model is built on first request from the baked INNER_LAYER or OUTER_LAYER and kept in
     * its field for later calls.
     */
    private MivaRenModel model(boolean inner)
    {
        if (inner) {
            if (this.innerModel == null)
                this.innerModel = new MivaRenModel(Minecraft.m_91087_().m_167973_().m_171103_(MivaRenModel.INNER_LAYER));
            return this.innerModel;
        }
        if (this.outerModel == null)
            this.outerModel = new MivaRenModel(Minecraft.m_91087_().m_167973_().m_171103_(MivaRenModel.OUTER_LAYER));
        return this.outerModel;
    }

    /**
     * The raw cast lets a wildcard-typed source call m_102872_ with any HumanoidModel target.
     */
    private static void copyProperties(HumanoidModel<?> source, HumanoidModel<?> target)
    {
        ((HumanoidModel) source).m_102872_(target);
    }
}
