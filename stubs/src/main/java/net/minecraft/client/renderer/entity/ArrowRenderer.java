// Stand-in for the host class net.minecraft.client.renderer.entity.ArrowRenderer.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.projectile.AbstractArrow;
import org.joml.Quaternionf;

// An arrow: a shaft of two crossed planes (both faces) along its flight yaw and pitch.
public abstract class ArrowRenderer<T extends AbstractArrow> extends EntityRenderer<T> {
    public ArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override public void m_7392_(T arrow, float yaw, float partialTick, PoseStack poses, MultiBufferSource buffers,
            int light) {
        poses.m_85836_();
        float radians = (float) Math.PI / 180.0F;
        // The current yaw and pitch are used without interpolating by partialTick, and there is no
        // shake wobble, unlike Minecraft.
        poses.m_252781_(new Quaternionf().rotationY((arrow.m_146908_() - 90.0F) * radians));
        poses.m_252781_(new Quaternionf().rotationZ(arrow.m_146909_() * radians));
        poses.m_85841_(0.05625F, 0.05625F, 0.05625F);
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(m_5478_(arrow)));
        PoseStack.Pose pose = poses.m_85850_();
        // Only the crossed shaft planes are drawn; Minecraft's arrow also has a square cap at the
        // back.
        for (int plane = 0; plane < 2; plane++) {
            poses.m_252781_(new Quaternionf().rotationX((float) Math.PI / 2.0F));
            for (int face = 0; face < 2; face++) {
                float n = face == 0 ? 1.0F : -1.0F;
                vertex(pose, consumer, -8, -2 * n, 0.0F, 0.0F, n, light);
                vertex(pose, consumer, 8, -2 * n, 0.5F, 0.0F, n, light);
                vertex(pose, consumer, 8, 2 * n, 0.5F, 0.15625F, n, light);
                vertex(pose, consumer, -8, 2 * n, 0.0F, 0.15625F, n, light);
            }
        }
        poses.m_85849_();
        super.m_7392_(arrow, yaw, partialTick, poses, buffers, light);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, float x, float y, float u, float v,
            float normal, int light) {
        consumer.m_252986_(pose.m_252922_(), x, y, 0.0F).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), 0.0F, 0.0F, normal).m_5752_();
    }
}
