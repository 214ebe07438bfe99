package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.Blocks;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The Brawler's bottle as a free-standing prop, shared by the first-person hand, the third-person
 * hand layer and the thrown bottle. It is the belt bottle of BrawlerArmorModel (body, shoulder,
 * neck and cork, one model pixel = 1/16 block), centred on x and z with y pointing up, drawn with
 * the glass sprite from the block atlas.
 */
public final class BrawlerBottleProp {
    /**
     * Converts model pixels to blocks. For example, the body runs from -4.55 to -1.4, which is
     * 3.15 pixels or about 0.197 block tall.
     */
    private static final float PIXEL = 1.0F / 16.0F;
    // Boxes as min x, min y, min z, max x, max y, max z in pixels, y up; the glass parts first.
    private static final float[][] GLASS_BOXES = {
            {-1.0F, -4.55F, -0.94F, 1.0F, -1.4F, 0.94F},
            {-0.82F, -1.45F, -0.8F, 0.82F, -0.7F, 0.8F},
            {-0.39F, -0.7F, -0.39F, 0.39F, 0.4F, 0.39F}};
    /**
     * Starts at 0.38, just below the neck top at 0.4, and is wider than the neck, 0.86 pixel
     * against 0.78.
     */
    private static final float[] CORK_BOX = {-0.43F, 0.38F, -0.43F, 0.43F, 0.8F, 0.43F};
    // Green glass and an amber cork, the two colours of the bottle's impact dust.
    private static final float[] GREEN = {0.30F, 0.48F, 0.19F};
    private static final float[] AMBER = {0.71F, 0.41F, 0.10F};

    private BrawlerBottleProp() {
    }

    public static void render(PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        TextureAtlasSprite glass = Minecraft.m_91087_().m_91289_().m_110907_().m_110882_(Blocks.f_50058_.m_49966_());
        // This buffer samples atlas f_118259_, so the sprite must come from that atlas for its UVs
        // to land on the right texels.
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(TextureAtlas.f_118259_));
        for (float[] box : GLASS_BOXES) cuboid(out, poseStack, box, glass, GREEN, light, overlay);
        // The cork reuses the glass sprite and differs only by its amber tint.
        cuboid(out, poseStack, CORK_BOX, glass, AMBER, light, overlay);
    }

    private static void cuboid(VertexConsumer out, PoseStack poseStack, float[] box, TextureAtlasSprite sprite,
                               float[] color, int light, int overlay) {
        // Pixel bounds become block units: a box edge at -1 pixel ends up at -0.0625 block.
        float x0 = box[0] * PIXEL, y0 = box[1] * PIXEL, z0 = box[2] * PIXEL;
        float x1 = box[3] * PIXEL, y1 = box[4] * PIXEL, z1 = box[5] * PIXEL;
        // Each face runs counter-clockwise seen from outside; the whole sprite is mapped onto it.
        face(out, poseStack, sprite, color, light, overlay, 0, 1, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        face(out, poseStack, sprite, color, light, overlay, 0, -1, 0, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1);
        face(out, poseStack, sprite, color, light, overlay, 1, 0, 0, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
        face(out, poseStack, sprite, color, light, overlay, -1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        face(out, poseStack, sprite, color, light, overlay, 0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        face(out, poseStack, sprite, color, light, overlay, 0, 0, -1, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
    }

    private static void face(VertexConsumer out, PoseStack poseStack, TextureAtlasSprite sprite, float[] color,
                             int light, int overlay, float nx, float ny, float nz, float... corners) {
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        // The normal goes through the pose's normal matrix, so lighting follows the rotations
        // callers applied.
        Vector3f normal = poseStack.m_85850_().m_252943_().transform(new Vector3f(nx, ny, nz));
        // Each face is four vertices taken from corners as consecutive x, y, z triples, so corners
        // must hold twelve values.
        for (int i = 0; i < 4; i++) {
            // Corners 0 and 3 take the sprite's minimum U, and corners 0 and 1 its maximum V.
            float u = i == 0 || i == 3 ? sprite.m_118409_() : sprite.m_118410_();
            float v = i < 2 ? sprite.m_118412_() : sprite.m_118411_();
            out.m_252986_(pose, corners[i * 3], corners[i * 3 + 1], corners[i * 3 + 2])
                    .m_85950_(color[0], color[1], color[2], 1.0F)
                    .m_7421_(u, v).m_86008_(overlay).m_85969_(light).m_5601_(normal.x, normal.y, normal.z).m_5752_();
        }
    }
}
