/*
 * Draws a thrown bottle entity with the shared BrawlerBottleProp mesh, tumbling it about X from
 * its release orientation and scaling it by its distance from the camera.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.entity.BrawlerBottleProjectile;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public final class BrawlerBottleRenderer extends EntityRenderer<BrawlerBottleProjectile> {
    private static final float TUMBLE_DEGREES_PER_TICK = 18.0F;

    public BrawlerBottleRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(BrawlerBottleProjectile bottle, float entityYaw, float partialTicks,
                      PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        // Age plus partialTicks minus one, floored at zero, so the tumble only starts after the
        // first tick: at f_19797_ 3 with partialTicks 0.5 the result is 2.5, a 45 degree turn.
        float flightTicks = Math.max(0.0F, bottle.f_19797_ + partialTicks - 1.0F);
        poseStack.m_252781_(bottle.releaseRotation().rotateX(
            (float) Math.toRadians(flightTicks * TUMBLE_DEGREES_PER_TICK)));
        Minecraft minecraft = Minecraft.m_91087_();
        // Scale grows with camera distance, clamped, so the bottle stays readable near and far.
        float visibleScale;
        // Both branches measure the same distance. First person uses 0.24 per unit, kept within
        // 0.12 to 0.65, so 1 unit gives 0.24 and 3 units clamps to 0.65; other views use 0.18 per
        // unit, kept within 0.18 to 0.58.
        if (minecraft.f_91066_.m_92176_() == CameraType.FIRST_PERSON) {
            double cameraDistance = minecraft.f_91063_.m_109153_().m_90583_()
                .m_82554_(bottle.m_20318_(partialTicks));
            visibleScale = Math.min(0.65F, Math.max(0.12F, (float) cameraDistance * 0.24F));
        } else {
            double cameraDistance = minecraft.f_91063_.m_109153_().m_90583_()
                .m_82554_(bottle.m_20318_(partialTicks));
            visibleScale = Math.min(0.58F, Math.max(0.18F, (float) cameraDistance * 0.18F));
        }
        poseStack.m_85841_(visibleScale, visibleScale, visibleScale);
        BrawlerBottleProp.render(poseStack, bufferSource, packedLight, OverlayTexture.f_118083_);
        poseStack.m_85849_();
        // This runs after the pose is restored, so the base render sees the stack without the
        // rotation and scale.
        super.m_7392_(bottle, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(BrawlerBottleProjectile bottle) {
        return TextureAtlas.f_118259_;
    }
}
