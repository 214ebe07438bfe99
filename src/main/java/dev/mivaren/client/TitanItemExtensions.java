/*
 * Supplies a Titan armor model for each armor slot. Outer and inner layer models are built lazily
 * from the current entity model set and rebuilt when that set changes or when invalidateModels
 * bumps the shared generation counter. Legs use the inner layer and other slots the outer one. The
 * animation setup poses the model once when it is fetched and again with the real partial tick in
 * setupModelAnimations.
 */
package dev.mivaren.client;

import dev.mivaren.backport.client.ArmorExtensions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class TitanItemExtensions implements ArmorExtensions {
    @FunctionalInterface
    interface AnimationSetup {
        void configure(TitanArmorModel model, LivingEntity entity, float partialTick);
    }

    private final AnimationSetup animationSetup;
    private TitanArmorModel outer;
    private TitanArmorModel inner;
    private Object modelSet;
    /**
     * Static and shared by every instance; each instance rebuilds when its own bakedGeneration
     * falls behind.
     */
    private static int resourceGeneration;
    private int bakedGeneration = -1;

    public TitanItemExtensions() {
        // By default the mask pose comes from TitanMaskClient.sample.
        this((model, entity, partialTick) -> model.poseMask(TitanMaskClient.sample(entity, partialTick)));
    }

    TitanItemExtensions(AnimationSetup animationSetup) {
        this.animationSetup = animationSetup;
    }

    public static void invalidateModels() {
        resourceGeneration++;
    }

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
            EquipmentSlot slot, HumanoidModel<?> original) {
        EntityModelSet models = Minecraft.m_91087_().m_167973_();
        if (modelSet != models || outer == null || bakedGeneration != resourceGeneration) {
            modelSet = models;
            bakedGeneration = resourceGeneration;
            outer = new TitanArmorModel(models.m_171103_(TitanArmorModel.OUTER_LAYER));
            inner = new TitanArmorModel(models.m_171103_(TitanArmorModel.INNER_LAYER));
        }
        // Both models belong to this instance and are reused for every entity, so they are
        // reconfigured on each call.
        TitanArmorModel model = slot == EquipmentSlot.LEGS ? inner : outer;
        ((HumanoidModel) original).m_102872_(model);
        model.setVisibleFor(slot);
        // A partial tick of 0 gives a pose until setupModelAnimations passes the real one.
        animationSetup.configure(model, entity, 0.0F);
        return model;
    }

    @Override
    public Model getGenericArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot,
            HumanoidModel<?> original) {
        return getHumanoidArmorModel(entity, stack, slot, original);
    }

    @Override
    public void setupModelAnimations(LivingEntity entity, ItemStack stack, EquipmentSlot slot,
            Model model, float limbSwing, float limbSwingAmount, float partialTick,
            float ageInTicks, float netHeadYaw, float headPitch) {
        if (model instanceof TitanArmorModel titan) animationSetup.configure(titan, entity, partialTick);
    }
}
