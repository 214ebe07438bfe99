/*
 * Wraps vertex consumers so that Royal Guard geometry fades in and out by height, and draws a flat
 * seal quad set under the guard. Each Envelope records the root-space height of the vertex it is
 * given, then scales that vertex's alpha by the frame's material or glow curve at that height.
 * Position must be submitted before colour for every vertex, because the colour step reads the
 * height left by the position step. The seal is built from axis-aligned quads emitted straight
 * into a buffer, with no height fade.
 */
package dev.mexer.ivorytyrant.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mexer.ivorytyrant.RoyalGuardManifestation;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraftforge.client.model.pipeline.VertexConsumerWrapper;

import org.joml.Matrix4f;

/**
 * Manifestation render helpers. Each one wraps a vertex consumer and scales
 * vertex alpha by the frame's reveal value at the vertex's root-space height.
 */
final class RoyalGuardManifestationRender {
    /**
     * GLOW and SEAL use the same texture and differ only in the boolean argument; ITEM_GLOW uses
     * the atlas texture instead.
     */
    private static final RenderType GLOW = RenderType.m_234335_(
            RoyalTexture.DOMINION_ID, true);
    private static final RenderType SEAL = RenderType.m_234335_(
            RoyalTexture.DOMINION_ID, false);
    private static final RenderType ITEM_GLOW = RenderType.m_234335_(
            TextureAtlas.f_118259_, true);

    private RoyalGuardManifestationRender() {}

    static VertexConsumer material(VertexConsumer material,
            RoyalGuardManifestation.Frame frame, Matrix4f inverseRoot,
            float opacity) {
        // Tints the caller's own consumer: material curve, original colour and light, original
        // texture coordinates.
        return new Envelope(material, frame, inverseRoot, opacity, false, true);
    }

    static VertexConsumer glow(MultiBufferSource buffers,
            RoyalGuardManifestation.Frame frame, Matrix4f inverseRoot,
            float opacity) {
        // keepUv is false, so every vertex samples the centre of the DOMINION_ID texture.
        return new Envelope(buffers.m_6299_(GLOW), frame, inverseRoot,
                opacity, true, false);
    }

    /** Glow layer for held items; keeps the item's own texture coordinates. */
    static VertexConsumer itemGlow(MultiBufferSource buffers,
            RoyalGuardManifestation.Frame frame, Matrix4f inverseRoot,
            float opacity) {
        return new Envelope(buffers.m_6299_(ITEM_GLOW), frame, inverseRoot,
                opacity, true, true);
    }

    private static final class Envelope extends VertexConsumerWrapper {
        private final RoyalGuardManifestation.Frame frame;
        /** Root-space height is this dot product plus yw: the second row of
         * the inverse root transform. */
        private final float yx, yy, yz, yw;
        private final float opacity;
        private final boolean glow;
        /** When false, every vertex samples the texture's centre. */
        private final boolean keepUv;
        /**
         * Set by each position call and read by the next colour call. Every vertex of one consumer
         * shares this field.
         */
        private float height;

        Envelope(VertexConsumer parent, RoyalGuardManifestation.Frame frame,
                Matrix4f inverse, float opacity, boolean glow,
                boolean keepUv) {
            super(parent);
            this.frame = frame;
            this.opacity = opacity;
            this.glow = glow;
            this.keepUv = keepUv;
            // JOML names elements column then row, so m01, m11, m21, m31 form row 1. For an
            // inverse that only translates by (0, -2, 0), yw is -2 and a vertex at y = 3 gets
            // height 1.
            this.yx = inverse.m01();
            this.yy = inverse.m11();
            this.yz = inverse.m21();
            this.yw = inverse.m31();
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.height = (float) (yx * x + yy * y + yz * z + yw);
            return super.m_5483_(x, y, z);
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // Example: opacity 0.5 and a curve value of 0.8 give alpha 0.4, so an incoming a of
            // 255 becomes round(102.0) = 102.
            float alpha = this.opacity * (this.glow
                    ? this.frame.glow(this.height)
                    : this.frame.material(this.height));
            // Glow layers drop the incoming RGB for one fixed warm colour and keep only the scaled
            // alpha.
            return super.m_6122_(
                    this.glow ? 255 : r,
                    this.glow ? 246 : g,
                    this.glow ? 219 : b,
                    Math.round(a * alpha));
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this.keepUv
                    ? super.m_7421_(u, v)
                    : super.m_7421_(0.5F, 0.5F);
        }

        /**
         * The 240 for each channel is the same value that vertex packs as 0xF000F0.
         */
        @Override
        public VertexConsumer m_7120_(int u, int v) {
            // Fullbright for glow layers.
            return super.m_7120_(
                    this.glow ? 240 : u,
                    this.glow ? 240 : v);
        }
    }

    /**
     * Draws the flat seal beneath the guard: corner brackets, inner corner
     * marks and a central chevron, rotated with the given yaw.
     */
    static void seal(PoseStack stack, MultiBufferSource buffers,
            RoyalGuardManifestation.Frame frame, float opacity, float yaw) {
        // The seal uses frame.seal() rather than a height curve, so the whole seal shares one
        // alpha.
        float alpha = frame.seal() * opacity;
        // This return comes before m_85836_, so no matching m_85849_ is skipped.
        if (alpha < 0.01F) {
            return;
        }
        stack.m_85836_();
        // The angle is 180 - yaw in degrees. For example, yaw 90 gives a 90 degree turn.
        stack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        VertexConsumer out = buffers.m_6299_(SEAL);
        // r is the outer corner, l the bracket arm length and w its thickness. For sx = sz = 1,
        // the first arm spans x 0.27..0.47 and z 0.448..0.47.
        float r = 0.47F;
        float top = 0.018F;
        float w = 0.022F;
        float l = 0.20F;
        // The sign pair mirrors each shape into all four quadrants, giving 12 quads here and 16 in
        // total with the chevron.
        for (int sx : new int[] {-1, 1}) {
            for (int sz : new int[] {-1, 1}) {
                patch(stack, out, sx * (r - l), sz * (r - w),
                        sx * r, sz * r, top, alpha);
                patch(stack, out, sx * (r - w), sz * (r - l),
                        sx * r, sz * r, top, alpha);
                // The inner marks are 0.026-wide squares at 0.30..0.326, slightly higher and at
                // 65% alpha.
                patch(stack, out, sx * 0.30F, sz * 0.30F,
                        sx * 0.326F, sz * 0.326F, 0.02F,
                        alpha * 0.65F);
            }
        }
        // Central chevron.
        patch(stack, out, -0.15F, -0.105F, 0.15F, -0.055F, 0.02F, alpha * 0.9F);
        // After the crossbar at z -0.105..-0.055, three prongs reach forward to z 0.060, 0.100 and
        // 0.060.
        patch(stack, out, -0.15F, -0.055F, -0.10F, 0.060F, 0.02F, alpha * 0.9F);
        patch(stack, out, -0.025F, -0.055F, 0.025F, 0.100F, 0.02F, alpha * 0.9F);
        patch(stack, out, 0.10F, -0.055F, 0.15F, 0.060F, 0.02F, alpha * 0.9F);
        stack.m_85849_();
    }

    private static void patch(PoseStack stack, VertexConsumer buffer,
            float x0, float z0, float x1, float z1, float y, float alpha) {
        // Sorting the corners lets mirrored calls pass them in either order. With sx = -1, x0 =
        // -0.27 and x1 = -0.47 become left -0.47 and right -0.27.
        float left = Math.min(x0, x1);
        float right = Math.max(x0, x1);
        float back = Math.min(z0, z1);
        float front = Math.max(z0, z1);
        // Four vertices per quad, in the order left-back, left-front, right-front, right-back, all
        // at height y.
        vertex(stack, buffer, left, y, back, alpha);
        vertex(stack, buffer, left, y, front, alpha);
        vertex(stack, buffer, right, y, front, alpha);
        vertex(stack, buffer, right, y, back, alpha);
    }

    private static void vertex(PoseStack stack, VertexConsumer buffer,
            float x, float y, float z, float alpha) {
        // Alpha in 0..1 is scaled to 0..255. Texture coordinates are pinned to the centre, as in a
        // non-keepUv Envelope, and the light value is the packed 0xF000F0.
        buffer.m_252986_(stack.m_85850_().m_252922_(), x, y, z)
                .m_6122_(255, 243, 211, Math.round(alpha * 255.0F))
                .m_7421_(0.5F, 0.5F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0)
                .m_252939_(stack.m_85850_().m_252943_(), 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }
}
