/*
 * Renderer for the symbiote tendril entity that gives the entity itself no geometry. Its per-frame
 * draw override is empty, the constructor zeroes the inherited f_114477_ field, and the texture
 * lookup hands back one fixed texture for every entity.
 */
package com.raltaro.livingforge.client;

import com.raltaro.livingforge.LivingForgeMod;
import com.raltaro.livingforge.SymbioteTendrilEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class SymbioteTendrilRenderer extends EntityRenderer<SymbioteTendrilEntity> {
    private static final ResourceLocation SHELL_TEXTURE = LivingForgeMod.id("textures/entity/symbiote_tendril.png");

    public SymbioteTendrilRenderer(EntityRendererProvider.Context context) {
        super(context);
        // This is set after super so it replaces whatever value the parent constructor left there.
        f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(SymbioteTendrilEntity lash, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Intentionally draws nothing for the entity itself.
    }

    @Override
    public ResourceLocation m_5478_(SymbioteTendrilEntity entity) {
        return SHELL_TEXTURE;
    }
}
