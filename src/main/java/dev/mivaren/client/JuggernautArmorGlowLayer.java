/*
 * Render layer that draws the glowing parts of Juggernaut armour over an entity: eyes when the
 * helmet is worn, and barrel heat when the chestplate is worn and ClientJuggernautState reports
 * the entity active. Each call it passes its own model to the parent model's m_102872_, then picks
 * the visible slot before each draw.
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

public final class JuggernautArmorGlowLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    private final JuggernautArmorModel glowModel;

    public JuggernautArmorGlowLayer(RenderLayerParent<T, M> parent, EntityModelSet models) {
        super(parent);
        // Built once from OUTER_LAYER and shared by every entity this layer draws, so its state is
        // refreshed on each call.
        this.glowModel = new JuggernautArmorModel(models.m_171103_(JuggernautArmorModel.OUTER_LAYER));
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity,
            float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
            float netHeadYaw, float headPitch) {
        // Invisible entities show no glow.
        if (entity.m_20145_()) return;
        boolean helmet = entity.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.JUGGERNAUT_HELMET.get());
        boolean chest = entity.m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.JUGGERNAUT_CHESTPLATE.get());
        // With neither piece worn there is nothing to draw, so the model copy is skipped.
        if (!helmet && !chest) return;

        var base = (HumanoidModel<?>) m_117386_();
        copyProperties(base, glowModel);
        if (helmet) {
            glowModel.setVisibleFor(EquipmentSlot.HEAD);
            glowModel.renderEyes(poseStack, buffer);
        }
        float heat = ClientJuggernautState.barrelHeat(entity.m_19879_(), partialTicks);
        if (chest && ClientJuggernautState.isActive(entity.m_19879_())) {
            // Reapply the combat pose to the glow model before drawing the barrel heat.
            glowModel.setVisibleFor(EquipmentSlot.CHEST);
            glowModel.applyCombatPose(entity, partialTicks);
            glowModel.renderBarrelHeat(poseStack, buffer, packedLight, heat);
        }
    }

    /**
     * The raw cast is needed because two wildcard model types can't be proven to share an entity
     * type for m_102872_.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void copyProperties(HumanoidModel<?> source, HumanoidModel<?> target) {
        ((HumanoidModel) source).m_102872_(target);
    }
}
