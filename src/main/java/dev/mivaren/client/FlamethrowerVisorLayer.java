/*
 * Render layer that paints animated pixel flames across the helmet visor of an entity wearing the
 * full set. Their brightness comes from FlamethrowerClient.visorHeat. The layer is skipped for the
 * camera entity when the camera check passes. Each frame five flame shapes are computed from time
 * and the entity id. Then each cell of a 33 × 7 grid takes the tallest flame covering it and is
 * drawn as one small emissive quad in the head's pose.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.MivaRen;
import dev.mivaren.mechanic.FlamethrowerCombat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public final class FlamethrowerVisorLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private static final RenderType FIRE = RenderType.m_234338_(MivaRen.id("textures/models/armor/living_forge_emissive.png"));
    /**
     * U and V give one texel of the emissive texture that every vertex samples. LEFT, BOTTOM and Z
     * place the grid on the helmet, and PIXEL is the side of one cell.
     */
    private static final float U = 321f / 512f,
            V = 193f / 512f,
            LEFT = -49.5f / 16f,
            BOTTOM = -68f / 16f,
            Z = -75.25f / 16f,
            PIXEL = 3f / 16f;
    private static final int COLUMNS = 33, ROWS = 7;

    public FlamethrowerVisorLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poses, MultiBufferSource buffers, int light, T entity, float limb, float limbRate, float partialTick,
            float age, float yaw, float pitch) {
        if (entity.m_20145_() || !entity.m_6084_() || !FlamethrowerCombat.hasFullSet(entity))
            return;
        Minecraft client = Minecraft.m_91087_();
        if (entity == client.m_91288_() && client.f_91066_.m_92176_().m_90612_())
            return;
        float heat = FlamethrowerClient.visorHeat(entity, partialTick);
        if (heat <= 0.002f)
            return;

        poses.m_85836_();
        this.m_117386_().f_102808_.m_104299_(poses);
        VertexConsumer vertices = buffers.m_6299_(FIRE);
        // The seed is taken from the low 8 bits of the entity id, so entities side by side flicker
        // out of step.
        float time = (entity.f_19797_ + partialTick) / 20f, seed = (entity.m_19879_() & 255) * 0.73f;
        float[] flameCenter = new float[5], flameHeight = new float[5], flameWidth = new float[5];
        for (int i = 0; i < flameCenter.length; i++) {
            float offset = seed + i * 2.17f;
            // Flame centres sit at 3, 9.7, 16.4, 23.1 and 29.8 columns, each wobbling by up to
            // ±0.8.
            flameCenter[i] = 3f + i * 6.7f + Mth.m_14031_(time * 2.6f + offset) * 0.8f;
            // At full heat a flame reaches between 2.75 and 6.55 rows. Low heat scales it down to
            // 30% of that.
            flameHeight[i] = (4.65f + 1.35f * Mth.m_14031_(time * (3.3f + i * 0.21f) + offset)
                    + 0.55f * Mth.m_14031_(time * 7.1f + offset * 1.7f)) * (0.3f + heat * 0.7f);
            flameWidth[i] = 3.15f + 0.45f * Mth.m_14031_(time * 3.7f + offset);
        }
        for (int column = 0; column < COLUMNS; column++)
            for (int row = 0; row < ROWS; row++) {
                // Before any flame is considered, the starting value of 0.95 − y gives the bottom
                // row (y = 0.5) a base length of 0.45 and leaves other rows negative.
                float x = column + 0.5f, y = row + 0.5f, flameLength = 0.95f - y;
                for (int i = 0; i < flameCenter.length; i++) {
                    // The sideways sway grows with y, so flame tips bend more than their bases.
                    float wave = Mth.m_14031_(time * 4.2f - y * 0.75f + seed + i * 2.17f) * y * 0.27f;
                    float shape = Math.abs(x - flameCenter[i] - wave) / flameWidth[i];
                    // Each flame is a parabola across its width. The cell keeps the largest
                    // remaining length over all five flames.
                    flameLength = Math.max(flameLength, flameHeight[i] * (1f - shape * shape) - y);
                }
                // Cells within two columns of either side fade out: the outer column (x = 0.5) is
                // kept at 0.25.
                float sideFade = Mth.m_14036_(Math.min(x, COLUMNS - x) / 2f, 0f, 1f);
                // The 0.65 bias lets cells just past a flame tip glow faintly; cells at 0.015
                // alpha or less are skipped.
                float alpha = Mth.m_14036_(flameLength + 0.65f, 0f, 1f) * heat * sideFade;
                if (alpha <= 0.015f)
                    continue;

                // The colour runs from deep red (191, 43, 9) at the tip to yellow (255, 191, 38)
                // where the remaining length is 3.2 or more.
                float hot = Mth.m_14036_(flameLength / 3.2f, 0f, 1f);
                int red = (int) Mth.m_14179_(hot, 191f, 255f), green = (int) Mth.m_14179_(hot, 43f, 191f),
                        blue = (int) Mth.m_14179_(hot, 9f, 38f);
                // Rows step from BOTTOM toward more negative y, so row 0 is the row at BOTTOM.
                float left = LEFT + column * PIXEL, bottom = BOTTOM - row * PIXEL;
                quad(vertices, poses.m_85850_(), left, bottom - PIXEL, left + PIXEL, bottom, red, green, blue, (int) (alpha * 238f));
            }
        // Pops the pose pushed before the head transform, so later layers aren't drawn in head
        // space.
        poses.m_85849_();
    }

    private static void quad(VertexConsumer vertices, PoseStack.Pose pose, float left, float top, float right, float bottom, int red, int green,
            int blue, int alpha) {
        vertex(vertices, pose, left, top, red, green, blue, alpha);
        vertex(vertices, pose, left, bottom, red, green, blue, alpha);
        vertex(vertices, pose, right, bottom, red, green, blue, alpha);
        vertex(vertices, pose, right, top, red, green, blue, alpha);
    }

    private static void vertex(VertexConsumer vertices, PoseStack.Pose pose, float x, float y, int red, int green, int blue, int alpha) {
        // All vertices share one UV point and a fixed normal of (0, 0, −1). Colour comes entirely
        // from the vertex colour, with alpha capped at 238.
        vertices.m_252986_(pose.m_252922_(), x / 16f, y / 16f, Z / 16f).m_6122_(red, green, blue, alpha).m_7421_(U, V).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880).m_252939_(pose.m_252943_(), 0f, 0f, -1f).m_5752_();
    }
}
