/*
 * Draws finisher geometry into one render type built from an emissive armour texture. render
 * builds a Sink that turns each quad into four vertices in the current pose, then chooses impact
 * or wave from the entity's effect code. The entity's duration is passed in, and the m_19879_
 * value serves as the seed, so a given entity keeps the same random pattern on every frame.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.MivaRen;
import dev.mivaren.entity.ForgeVisualEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

final class ForgeFinisherRenderer {
    private static final RenderType TYPE = RenderType.m_110458_(
        MivaRen.id("textures/models/armor/living_forge_emissive.png"));
    /**
     * Every vertex uses this same U and V, so quads differ only by vertex colour and light.
     */
    private static final float U = 160.5F / 256.0F;
    private static final float V = 96.5F / 256.0F;

    private ForgeFinisherRenderer() {
    }

    static void render(ForgeVisualEntity entity, float age, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        VertexConsumer consumer = bufferSource.m_6299_(TYPE);
        PoseStack.Pose pose = poseStack.m_85850_();
        // The normal comes from the first three corners. Glowing quads use a fixed packed light
        // value, and the rest use packedLight.
        ForgeFinisherGeometry.Sink sink = (part, color, glow, a, b, c, d) -> {
            ForgeFinisherGeometry.Point normal = b.sub(a).cross(c.sub(a)).unit();
            int light = glow ? 0x00F000F0 : packedLight;
            vertex(consumer, pose, a, normal, color, light);
            vertex(consumer, pose, b, normal, color, light);
            vertex(consumer, pose, c, normal, color, light);
            vertex(consumer, pose, d, normal, color, light);
        };

        // Effect code 4 selects impact; any other code draws the wave.
        if (entity.getEffect() == 4) {
            ForgeFinisherGeometry.impact(age, entity.getDuration(), entity.m_19879_(), sink);
        } else {
            // The value is read in hundredths, so 250 gives radius 2.5; zero or negative values
            // fall back to 4.
            float radius = entity.getValue() > 0 ? entity.getValue() / 100.0F : 4.0F;
            ForgeFinisherGeometry.wave(age, entity.getDuration(), radius, entity.m_19879_(), sink);
        }
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose,
                               ForgeFinisherGeometry.Point point,
                               ForgeFinisherGeometry.Point normal, int rgb, int light) {
        // Alpha is always 255, and the vertices are written in the corner order the Sink received.
        consumer.m_252986_(pose.m_252922_(), point.x(), point.y(), point.z())
            .m_6122_((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, 255)
            .m_7421_(U, V)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(light)
            .m_252939_(pose.m_252943_(), normal.x(), normal.y(), normal.z())
            .m_5752_();
    }
}
