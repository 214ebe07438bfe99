/*
 * Draws a hammer's glowing blueprint as translucent quads into a shared trace buffer, scaled down
 * for first person and timed per component by the manifestation state. The render method lays out
 * all its geometry in sixteenths of a unit. Each shape goes through one chain: outline builds box
 * edges, edge builds beams, mote builds small squares, and beam and mote both end in quad, which
 * writes the vertices. Each stage returns early when its effect is at most 0.001, so parts that
 * are not yet visible emit nothing.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.backport.MathCompat;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class HammerManifestationEffect {
    /**
     * Both colours are packed 0xRRGGBB; quad splits out each channel and adds its own alpha.
     */
    private static final int TEAL = 0x56B7AD;
    private static final int PALE = 0xBBE4D2;

    public static void render(PoseStack poseStack, MultiBufferSource buffers, HammerManifestation.State state, boolean firstPerson) {
        // Bail out for finished, nearly invisible or not-yet-started states, so no buffer is
        // requested for an empty frame.
        if (state.finished() || state.effect() <= 0.001F || state.age() <= 0.0F) return;
        VertexConsumer lines = buffers.m_6299_(HammerManifestationType.TRACE);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        float scale = firstPerson ? 0.66F : 1.0F;
        float age = state.phaseAge();

        // Blueprint traces are timed by component, not just played as one fade.
        outline(lines, matrix, -0.96, -8.70, -0.96, 0.96, 5.60, 0.96,
                state.trace(HammerManifestation.Piece.HANDLE) * scale, 0.070D);
        // The socket and core boxes sit below the handle on the same centre axis, all sharing the
        // buffer and matrix fetched above.
        outline(lines, matrix, -1.88, -11.40, -1.88, 1.88, -9.70, 1.88,
                state.trace(HammerManifestation.Piece.SOCKET) * scale, 0.085D);
        outline(lines, matrix, -3.72, -18.84, -4.10, 3.72, -10.65, 4.10,
                state.trace(HammerManifestation.Piece.CORE) * scale, 0.085D);
        for (int side : new int[] { -1, 1 }) {
            // The two striker boxes mirror each other: side -1 spans x -8.34 to -3.30 and side 1
            // spans 3.30 to 8.34.
            outline(lines, matrix, side < 0 ? -8.34 : 3.30, -19.84, -4.86,
                    side < 0 ? -3.30 : 8.34, -9.65, 4.86,
                    state.trace(HammerManifestation.Piece.STRIKERS) * scale, 0.100D);
        }

        // The inscribed core, clamps and face trusses read as magical scaffolding.
        float prismPulse = state.effect() * HammerManifestation.pulse(age, 0.0F, 4.6F) * scale;
        // The bracket length shrinks from 4.8 by 2.5 times the ramp value, so a ramp of 1 leaves
        // 2.3.
        double prism = 4.8D - 2.5D * HammerManifestation.ramp(age, 0.0F, 4.2F);
        // Two heights, four corners and two beams per corner give 16 bracket beams around the
        // core.
        for (double y : new double[] { -10.65D, -9.65D }) {
            for (int sx : new int[] { -1, 1 }) {
                for (int sz : new int[] { -1, 1 }) {
                    Vec3 corner = new Vec3(sx * prism, y, sz * prism);
                    beam(lines, matrix, corner, corner.m_82520_(-sx * prism * 0.52D, 0, 0), 0.090D, prismPulse * 0.70F, TEAL);
                    beam(lines, matrix, corner, corner.m_82520_(0, 0, -sz * prism * 0.52D), 0.090D, prismPulse * 0.70F, TEAL);
                }
            }
        }
        // The four vertical fitting bars follow their own component trace rather than the shared
        // effect pulse.
        float strikerPulse = state.trace(HammerManifestation.Piece.FITTINGS) * scale;
        for (int side : new int[] { -1, 1 }) {
            for (int cover : new int[] { -1, 1 }) {
                double coverX = side * 3.44D;
                double coverZ = cover * 4.80D;
                beam(lines, matrix, new Vec3(coverX, -19.50, coverZ), new Vec3(coverX, -10.00, coverZ), 0.095D, strikerPulse * 0.75F, TEAL);
            }
        }

        // Small crosses marking the centre of each hammer face.
        float ringPulse = state.effect() * HammerManifestation.pulse(age, 0.20F, 7.4F) * scale;
        for (int front : new int[] { -1, 1 }) {
            Vec3 c = new Vec3(0, -14.75D, front * 4.67D);
            beam(lines, matrix, c.m_82520_(-0.72D, 0, 0), c.m_82520_(0.72D, 0, 0), 0.130D, ringPulse * 0.80F, PALE);
            beam(lines, matrix, c.m_82520_(0, -0.72D, 0), c.m_82520_(0, 0.72D, 0), 0.130D, ringPulse * 0.80F, PALE);
        }

        // A few paths, not a firework field: orderly motes fly inward from the hull.
        for (int i = 0; i < 12; i++) {
            int side = i % 2 == 0 ? -1 : 1;
            // Integer division happens before widening, so i = 5 gives row 2.0, not 2.5.
            double row = i / 2;
            // For i = 5 the target is (7.00, -16.20, 4.60), its start is 0.30 and its duration is
            // 3.3.
            Vec3 target = new Vec3(side * (2.80D + ((i % 3) * 2.10D)), -18.50D + (i % 4) * 2.30D, (i % 3 - 1) * 4.60D);
            float start = 0.12F + (i % 4) * 0.18F;
            float duration = 3.3F + (i % 5) * 0.35F;
            float p = HammerManifestation.ramp(age, start, duration);
            float particleEffect = state.effect() * HammerManifestation.pulse(age, start, duration + 0.45F) * scale;
            // The hull start point is pushed further out as the row grows, so later motes travel
            // longer paths.
            Vec3 hull = target.m_82520_(side * (4.8D + row * 0.2D), (i % 2 == 0 ? -1 : 1) * (2.0D + row * 0.2D), (i % 3 - 1) * 3.2D);
            // A particle is precisely on the drawn trajectory, not merely near it.
            Vec3 head = hull.m_165921_(target, p);
            // i % 3 picks both size and colour: 0 gives 0.095 PALE, and 2 gives 0.145 TEAL.
            double size = 0.095D + (i % 3) * 0.025D;
            mote(lines, matrix, head, size, particleEffect * 0.80F, i % 3 == 0 ? PALE : TEAL);
            Vec3 forward = target.m_82546_(hull).m_82541_();
            // The tail length scales with 1 - p, so it vanishes at p = 1 and beam then skips the
            // degenerate segment.
            Vec3 tail = head.m_82546_(forward.m_82490_(0.50D * (1.0F - p)));
            beam(lines, matrix, tail, head, 0.045D, particleEffect * 0.33F, TEAL);
        }
    }

    /**
     * Three loops of four edges each draw all 12 edges of the axis-aligned box from its min and
     * max corners.
     */
    private static void outline(VertexConsumer lines, Matrix4f matrix, double minX, double minY, double minZ,
                                double maxX, double maxY, double maxZ, float effect, double width) {
        if (effect <= 0.001D) return;
        for (double x : new double[] { minX, maxX }) for (double y : new double[] { minY, maxY }) edge(lines, matrix, new Vec3(x, y, minZ), new Vec3(x, y, maxZ), width, effect);
        for (double x : new double[] { minX, maxX }) for (double z : new double[] { minZ, maxZ }) edge(lines, matrix, new Vec3(x, minY, z), new Vec3(x, maxY, z), width, effect);
        for (double y : new double[] { minY, maxY }) for (double z : new double[] { minZ, maxZ }) edge(lines, matrix, new Vec3(minX, y, z), new Vec3(maxX, y, z), width, effect);
    }

    /**
     * For a width of 0.085 the jacket is 0.221 wide at 14% of the effect, and the vein is 0.085
     * wide at 72%.
     */
    private static void edge(VertexConsumer lines, Matrix4f matrix, Vec3 from, Vec3 to, double width, float effect) {
        // Wide low-opacity jacket plus a narrow bright vein makes a crisp line.
        beam(lines, matrix, from, to, width * 2.6D, effect * 0.14F, TEAL);
        beam(lines, matrix, from, to, width, effect * 0.72F, TEAL);
    }

    /**
     * Emits one square per axis, each 2 × size across, so the mote stays visible from any viewing
     * direction.
     */
    private static void mote(VertexConsumer lines, Matrix4f matrix, Vec3 center, double size, float effect, int color) {
        if (effect <= 0.001D) return;
        Vec3[] axes = { new Vec3(size, 0, 0), new Vec3(0, size, 0), new Vec3(0, 0, size) };
        for (Vec3 view : axes) {
            Vec3 first = view.f_82479_ != 0.0D ? new Vec3(0, size, 0) : new Vec3(size, 0, 0);
            Vec3 second = view.m_82537_(first).m_82541_().m_82490_(size);
            quad(lines, matrix, center.m_82546_(first).m_82546_(second), center.m_82549_(first).m_82546_(second), center.m_82549_(first).m_82549_(second), center.m_82546_(first).m_82549_(second), color, effect);
        }
    }

    private static void beam(VertexConsumer lines, Matrix4f matrix, Vec3 from, Vec3 to, double width, float effect, int color) {
        // Skips faint beams, and endpoints closer than the 1.0E-10 threshold, before any
        // normalising is done.
        if (effect <= 0.001D || from.m_82557_(to) < 1.0E-10D) return;
        Vec3 forward = to.m_82546_(from).m_82541_();
        // The helper axis is switched when forward's second component exceeds 0.85 in magnitude,
        // so that it is not nearly parallel to forward.
        Vec3 helper = Math.abs(forward.f_82480_) > 0.85D ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 first = forward.m_82537_(helper).m_82541_().m_82490_(width / 2.0D);
        Vec3 second = forward.m_82537_(first).m_82541_().m_82490_(width / 2.0D);
        // Two quads, each offset by half the width along its own vector, form a crossed ribbon
        // that still shows when seen edge-on to one of them.
        quad(lines, matrix, from.m_82546_(first), to.m_82546_(first), to.m_82549_(first), from.m_82549_(first), color, effect);
        quad(lines, matrix, from.m_82546_(second), to.m_82546_(second), to.m_82549_(second), from.m_82549_(second), color, effect);
    }

    private static void quad(VertexConsumer lines, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float effect) {
        // Effect 0.5 gives round(127.5) = 128; the clamp keeps effects above 1 or below 0 inside a
        // byte.
        int alpha = MathCompat.clamp(Math.round(effect * 255.0F), 0, 255);
        // Dividing by 16 turns the sixteenth-unit layout coordinates into render units before the
        // pose matrix applies.
        for (Vec3 p : new Vec3[] { a, b, c, d }) lines.m_252986_(matrix, (float) p.f_82479_ / 16.0F, (float) p.f_82480_ / 16.0F, (float) p.f_82481_ / 16.0F)
                .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha).m_5752_();
    }

    private HammerManifestationEffect() {}
}
