/*
 * Adds a render layer that draws the titan helmet's pupil texture over a humanoid entity. For each
 * entity wearing that helmet in the head slot and not flagged by m_20145_, it copies the parent
 * model's pose onto its own armor model, shows only the head parts, and renders the pupils with a
 * texture-based render type.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.MivaRen;
import dev.mivaren.registry.ModItems;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class TitanArmorGlowLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M>
{
    private static final RenderType PUPILS = RenderType.m_110488_(
        MivaRen.id("textures/models/armor/titan_normal_layer_1.png")
    );
    /**
     * A separate armor model baked from the outer layer, posed each frame from the parent model.
     */
    private final TitanArmorModel model;

    public TitanArmorGlowLayer(RenderLayerParent<T, M> parent, EntityModelSet models)
    {
        super(parent);
        this.model = new TitanArmorModel(models.m_171103_(TitanArmorModel.OUTER_LAYER));
    }

    @Override
    public void m_6494_(
        PoseStack poseStack,
        MultiBufferSource buffer,
        int packedLight,
        T entity,
        float limbSwing,
        float limbSwingAmount,
        float partialTick,
        float ageInTicks,
        float netHeadYaw,
        float headPitch
    )
    {
        if (entity.m_20145_() || !entity.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.TITAN_HELMET.get()))
        {
            return;
        }
        // The pose must be copied before rendering, or the pupils would not line up with the
        // animated head.
        copyPose(m_117386_(), model);
        model.setVisibleFor(EquipmentSlot.HEAD);
        model.renderPupils(poseStack, buffer.m_6299_(PUPILS));
    }

    private static void copyPose(HumanoidModel<?> source, HumanoidModel<?> target)
    {
        ((HumanoidModel) source).m_102872_(target);
    }
}
