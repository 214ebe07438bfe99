/*
 * Draws the royal throne beneath a living entity as an extra render layer. It draws only when the
 * entity has the full set per RoyalAbilities, fails the m_20145_ check, is not the instance its
 * level returns for its id, and has a throne blend above 0.002 from ClientDominionState. The blend
 * drives the model's animate step, and the separate frame alpha drives its render.
 */
package dev.mexer.ivorytyrant.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mexer.ivorytyrant.RoyalAbilities;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public final class RoyalThroneLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private final RoyalThroneModel throne;

    public RoyalThroneLayer(RenderLayerParent<T, M> parent, RoyalThroneModel throne) {
        super(parent);
        this.throne = throne;
    }

    @Override
    public void m_6494_(PoseStack stack, MultiBufferSource buffers, int packedLight, T entity,
            float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
            float netHeadYaw, float headPitch) {
        if (!RoyalAbilities.hasFullSet(entity) || entity.m_20145_()) {
            return;
        }
        // Skip the entity that the level itself holds under this id.
        if (entity.m_9236_().m_6815_(entity.m_19879_()) == entity) {
            return;
        }
        // The blend is interpolated by partialTicks, so it eases between ticks; values at or below
        // 0.002, zero included, draw nothing.
        float blend = ClientDominionState.throneBlend(entity.m_19879_(), partialTicks);
        if (blend <= 0.002F) {
            return;
        }
        // Integer field f_19797_ plus partialTicks gives a continuous time, for example 40 + 0.25
        // = 40.25. The same value goes to animate and render, so both see one moment.
        float ageTicks = entity.f_19797_ + partialTicks;
        throne.animate(blend, ageTicks);
        throne.render(stack, buffers, packedLight,
                ClientDominionState.throneFrame(entity.m_19879_(), partialTicks).alpha(), ageTicks);
    }
}
