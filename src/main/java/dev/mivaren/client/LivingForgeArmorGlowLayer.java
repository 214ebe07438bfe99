/*
 * Render layer that draws the glow of Living Forge armor pieces worn by an entity. It returns
 * early when no piece is worn, when m_20145_ is true, or when only leggings or boots are worn with
 * no stage and no glow. Each model copies the parent model's pose and receives the same state,
 * time and jaw pose before drawing. The outer model draws head, chest and feet; the inner model
 * draws legs.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.registry.ModItems;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class LivingForgeArmorGlowLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    /**
     * Two models are built from the outer and inner layer definitions; only the leggings use the
     * inner one.
     */
    private final LivingForgeArmorModel outerGlowModel;
    private final LivingForgeArmorModel innerGlowModel;

    public LivingForgeArmorGlowLayer(RenderLayerParent<T, M> parent, EntityModelSet modelSet) {
        super(parent);
        this.outerGlowModel = new LivingForgeArmorModel(modelSet.m_171103_(LivingForgeArmorModel.OUTER_LAYER));
        this.innerGlowModel = new LivingForgeArmorModel(modelSet.m_171103_(LivingForgeArmorModel.INNER_LAYER));
    }

    @Override
    public void m_6494_(PoseStack poseStack,
                       MultiBufferSource bufferSource,
                       int packedLight,
                       T entity,
                       float limbSwing,
                       float limbSwingAmount,
                       float partialTick,
                       float ageInTicks,
                       float netHeadYaw,
                       float headPitch) {
        boolean head = entity.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.LIVING_FORGE_HELMET.get());
        boolean chest = entity.m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.LIVING_FORGE_CHESTPLATE.get());
        boolean legs = entity.m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.LIVING_FORGE_LEGGINGS.get());
        boolean feet = entity.m_6844_(EquipmentSlot.FEET).m_150930_(ModItems.LIVING_FORGE_BOOTS.get());
        if ((!head && !chest && !legs && !feet) || entity.m_20145_()) {
            return;
        }

        LivingForgeVisualState state = LivingForgeVisualState.from(entity);
        // With only leggings or boots, nothing draws until stage is above 0 or glow exceeds 0.001.
        if (!head && !chest && state.stage() <= 0 && state.glowStrength() <= 0.001F) {
            return;
        }

        float animationTime = entity.f_19797_ + partialTick;
        // Zero while not active; otherwise continuous activation time.
        float activationTick = state.activeTicks() > 0 ? state.activeTicks() + partialTick : 0.0F;
        // The parent's pose is copied every call so the glow follows the limbs.
        copyProperties(m_117386_(), outerGlowModel);
        // Sampled once and shared by both models, so the entity's track advances once per call.
        LivingForgeAnimations.Pose animationPose = LivingForgeAnimations.forEntity(entity, state, animationTime);
        outerGlowModel.configureState(state, animationTime, animationPose);
        // Anchors come from the configured outer model before drawing, even when only leggings are
        // worn.
        LivingForgeVisualAnchors.capture(entity, poseStack, outerGlowModel);
        outerGlowModel.renderGlow(
                poseStack,
                bufferSource,
                head,
                chest,
                false,
                feet,
                state.stage(),
                state.glowStrength(),
                animationTime,
                activationTick);
        if (legs) {
            copyProperties(m_117386_(), innerGlowModel);
            innerGlowModel.configureState(state, animationTime, animationPose);
            innerGlowModel.renderGlow(
                    poseStack,
                    bufferSource,
                    false,
                    false,
                    true,
                    false,
                    state.stage(),
                    state.glowStrength(),
                    animationTime,
                    activationTick);
        }
    }

    /**
     * Both models are wildcard-typed, so a cast is needed to copy the source's properties into the
     * target.
     */
    @SuppressWarnings("unchecked")
    private static void copyProperties(HumanoidModel<?> source, HumanoidModel<?> target) {
        ((HumanoidModel<LivingEntity>) source).m_102872_((HumanoidModel<LivingEntity>) target);
    }
}
