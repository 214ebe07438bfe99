package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mivaren.mechanic.BrawlerCombat;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws the bottle in the wearer's right hand in third person while a bottle action shows it.
 */
public final class BrawlerBottleLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    // The same hand grip as the first-person hand in BrawlerVisuals.
    private static final float HAND_GRIP_X = -0.03125F;
    private static final float HAND_GRIP_Y = 0.60625F;
    private static final float HAND_GRIP_Z = 0.0F;
    private static final float BOTTLE_SCALE = 0.8F;
    private static final float BOTTLE_GRASP_Y = -0.25F;

    public BrawlerBottleLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int light,
                        T entity, float walk, float amount, float partial,
                        float age, float yaw, float pitch) {
        // Not drawn for invisible entities, without the full set, or while no bottle is in hand.
        if (entity.m_20145_() || !BrawlerCombat.hasFullSet(entity)
                || !ClientBrawlerState.hasHandBottle(entity.m_19879_())) return;
        // Matched by the pop at the end, so the hand transforms do not leak into later layers.
        poseStack.m_85836_();
        // Placed relative to the parent model's right arm, so the bottle follows that arm's pose.
        m_117386_().m_6002_(HumanoidArm.RIGHT, poseStack);
        poseStack.m_252880_(HAND_GRIP_X, HAND_GRIP_Y, HAND_GRIP_Z);
        // The rotations run in this order, and each turns about the axes left by the one before,
        // so swapping them changes the tilt.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(57.0F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-23.0F));
        poseStack.m_85841_(BOTTLE_SCALE, BOTTLE_SCALE, BOTTLE_SCALE);
        // Applied after the scale, so the shift is in scaled units: 0.25 * 0.8 = 0.2 block upward.
        poseStack.m_252880_(0.0F, -BOTTLE_GRASP_Y, 0.0F);
        BrawlerBottleProp.render(poseStack, buffers, light, OverlayTexture.f_118083_);
        poseStack.m_85849_();
    }
}
