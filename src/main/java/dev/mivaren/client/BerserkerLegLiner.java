/*
 * Draws a leg as a four-sided tube along a solved BerserkerGait.Leg. Seven rings run from hip to
 * sole, each square placed at a height along the bone chain and rotated with its bone, with knee
 * and ankle rings halfway between the two bone rotations. Rings are joined into 24 side quads plus
 * a cap at each end, textured from one tile of a 16-column atlas grid.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.mechanic.BerserkerMotion;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

final class BerserkerLegLiner {
    /**
     * Ring heights from the hip: 6.2 is THIGH (knee), 12.6 is ANKLE and 14.4 is SOLE.
     */
    private static final double[] Y = { -0.124, 4.5, 6.2, 7.9, 11.35, 12.6, 14.4 };
    private static final int[][] CORNERS = { {-1,-1}, {1,-1}, {1,1}, {-1,1} };
    static final int RINGS = Y.length;
    private BerserkerLegLiner() { }

    static float u(int tile, int side) {
        // Tiles run 16 per row; side 0 to 4 walks across the tile width.
        int column = tile % 16;
        return (column * 128 + 2 + side * 8.2f) / 2048f;
    }

    static float v(int tile, int ring) {
        int row = tile / 16;
        // The texture row follows the ring's height, so the texture stays proportional along the
        // leg.
        return (row * 64 + 2 + 8.2f + (float) Y[ring] * 2f) / 1024f;
    }

    static Vec3 vertex(BerserkerGait.Leg leg, int ring, int corner) {
        double y = Y[ring];
        Quaternionf q;
        Vec3 center;
        // Rings before the knee hang from the hip; later rings subtract THIGH or ANKLE to become
        // local to the knee or ankle.
        if (ring < 2) {
            q = leg.thigh();
            center = leg.hip().m_82549_(BerserkerMotion.rotate(q, new Vec3(0, y, 0)));
        } else if (ring == 2) {
            q = new Quaternionf(leg.thigh()).slerp(leg.shin(), 0.5f);
            center = leg.knee();
        } else if (ring < 5) {
            q = leg.shin();
            center = leg.knee().m_82549_(BerserkerMotion.rotate(q, new Vec3(0, y - BerserkerGait.THIGH, 0)));
        } else if (ring == 5) {
            q = new Quaternionf(leg.shin()).slerp(leg.boot(), 0.5f);
            center = leg.ankle();
        } else {
            q = leg.boot();
            center = leg.ankle().m_82549_(BerserkerMotion.rotate(q, new Vec3(0, y - BerserkerGait.ANKLE, 0)));
        }
        // The knee ring is narrower (1.88 against 2.04).
        double width = ring == 2 ? 1.88 : 2.04;
        return center.m_82549_(BerserkerMotion.rotate(q,
                new Vec3(CORNERS[corner][0] * width, 0, CORNERS[corner][1] * width)));
    }

    static void render(PoseStack stack, VertexConsumer out, int light, BerserkerGait.Leg leg, int tile) {
        Vec3[][] points = new Vec3[RINGS][4];
        for (int r = 0; r < RINGS; r++) for (int c = 0; c < 4; c++) points[r][c] = vertex(leg, r, c);
        float u = u(tile, 0), v = v(tile, 0);
        for (int r = 0; r < RINGS - 1; r++) for (int c = 0; c < 4; c++) {
            int next = (c + 1) % 4;
            quad(stack, out, light, points[r][c], points[r + 1][c], points[r + 1][next], points[r][next],
                    u(tile, c), v(tile, r), u(tile, c + 1), v(tile, r + 1));
        }
        // The hip cap lists corners in reverse so it faces the opposite way from the sole cap;
        // both caps use a small fixed patch at the tile's corner.
        quad(stack, out, light, points[0][3], points[0][2], points[0][1], points[0][0],
                u, v, u + 1 / 512f, v + 1 / 256f);
        Vec3[] end = points[RINGS - 1];
        quad(stack, out, light, end[0], end[1], end[2], end[3], u, v, u + 1 / 512f, v + 1 / 256f);
    }

    private static void quad(PoseStack stack, VertexConsumer out, int light,
            Vec3 a, Vec3 b, Vec3 c, Vec3 d, float u0, float v0, float u1, float v1) {
        // Normal from (b - a) × (d - a), which depends on the corner order passed in.
        Vec3 n = b.m_82546_(a).m_82537_(d.m_82546_(a)).m_82541_();
        point(stack, out, light, a, n, u0, v0);
        point(stack, out, light, b, n, u0, v1);
        point(stack, out, light, c, n, u1, v1);
        point(stack, out, light, d, n, u1, v0);
    }

    private static void point(PoseStack stack, VertexConsumer out, int light,
            Vec3 p, Vec3 n, float u, float v) {
        // Coordinates are divided by 16 to turn model units into block units for the pose matrix.
        out.m_252986_(stack.m_85850_().m_252922_(),
                (float) p.f_82479_ / 16f, (float) p.f_82480_ / 16f, (float) p.f_82481_ / 16f)
                .m_193479_(-1).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(stack.m_85850_().m_252943_(), (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_)
                .m_5752_();
    }
}
