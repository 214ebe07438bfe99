/*
 * Draws an orange glow around the screen edges while the local player, wearing the full set, sees
 * through their own eyes. Its strength follows FlamethrowerClient.screenHeat scaled by an option
 * value. A 65 × 37 grid of edge-coverage values is built whenever the GUI size changes and is kept
 * in static fields. Each frame it is drawn as 64 × 36 colour-interpolated quads, skipping cells
 * whose corners are all zero.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.client.DeltaTracker;
import dev.mivaren.mechanic.FlamethrowerCombat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

public final class FlamethrowerScreenGlow {
    private static final int COLUMNS = 64,
            ROWS = 36;
    private static int cachedWidth,
            cachedHeight;
    // Edge glow strength per grid corner, rebuilt when the GUI size changes
    private static final float[] coverage = new float[(COLUMNS + 1) * (ROWS + 1)];

    private FlamethrowerScreenGlow() {
    }

    /**
     * Extending RenderType lets LIGHT reach the inherited m_173215_ factory and state fields
     * unqualified. The constructor only satisfies the superclass.
     */
    private static final class GlowType extends RenderType {
        private GlowType() {
            super("unused", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, false, () -> {
            }, () -> {
            });
        }

        private static final RenderType LIGHT = m_173215_("incinerator_peripheral_light", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 65536, false, false, CompositeState.m_110628_().m_173292_(f_285573_)
                        .m_110685_(f_110136_).m_110663_(f_110111_)
                        .m_110687_(f_110115_).m_110691_(false));
    }

    public static void render(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft client = Minecraft.m_91087_();
        LocalPlayer player = client.f_91074_;
        // Returns early unless the local player is present, alive, not a spectator and the camera
        // entity, the camera check passes, f_91080_ and m_91265_() are null, and the full set is
        // worn.
        if (player == null || client.f_91073_ == null || !player.m_6084_() || player.m_5833_() || client.m_91288_() != player
                || !client.f_91066_.m_92176_().m_90612_() || client.f_91080_ != null || client.m_91265_() != null
                || !FlamethrowerCombat.hasFullSet(player))
            return;

        float strength = FlamethrowerClient.screenHeat(player, delta.getGameTimeDeltaPartialTick(true))
                * client.f_91066_.m_231924_().m_231551_().floatValue();
        // Below 0.001 the glow would be invisible, so the grid is not even rebuilt.
        if (strength < 1.0e-3f)
            return;

        int width = graphics.m_280182_(), height = graphics.m_280206_();
        // The cached size starts at zero, so the first call with a real GUI size always fills the
        // grid.
        if (width != cachedWidth || height != cachedHeight) {
            cachedWidth = width;
            cachedHeight = height;
            // The glow reaches 21% of the shorter side: on a 480 × 270 GUI that is 56.7 units from
            // each edge.
            float curve = Math.min(width, height) * 0.21f;
            for (int y = 0; y <= ROWS; y++)
                for (int x = 0; x <= COLUMNS; x++) {
                    float screenX = x * width / (float) COLUMNS,
                            screenY = y * height / (float) ROWS;
                    float vertical = falloff(Math.min(screenX, width - screenX) / curve),
                            horizontal = falloff(Math.min(screenY, height - screenY) / curve);
                    // Combining the two edge falloffs as 1 − (1 − a)(1 − b) keeps corners at most
                    // 1 while letting both edges add to them.
                    coverage[y * (COLUMNS + 1) + x] = 1f - (1f - vertical) * (1f - horizontal);
                }
        }

        graphics.m_280262_();
        VertexConsumer vertices = graphics.m_280091_().m_6299_(GlowType.LIGHT);
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        for (int y = 0; y < ROWS; y++)
            for (int x = 0; x < COLUMNS; x++) {
                int index = y * (COLUMNS + 1) + x;
                float topLeft = coverage[index], bottomLeft = coverage[index + COLUMNS + 1], bottomRight = coverage[index + COLUMNS + 2],
                        topRight = coverage[index + 1];
                // Interior cells have all four corners at zero and are skipped, so only the band
                // near the edges produces quads.
                if (topLeft + bottomLeft + bottomRight + topRight == 0)
                    continue;
                float left = x * width / (float) COLUMNS, right = (x + 1) * width / (float) COLUMNS, top = y * height / (float) ROWS,
                        bottom = (y + 1) * height / (float) ROWS;
                // Every vertex uses the same orange; only alpha varies, up to 0.28 × strength
                // where coverage is 1.
                vertices.m_252986_(matrix, left, top, 0).m_85950_(1f, 0.43f, 0.08f, 0.28f * strength * topLeft).m_5752_();
                vertices.m_252986_(matrix, left, bottom, 0).m_85950_(1f, 0.43f, 0.08f, 0.28f * strength * bottomLeft).m_5752_();
                vertices.m_252986_(matrix, right, bottom, 0).m_85950_(1f, 0.43f, 0.08f, 0.28f * strength * bottomRight).m_5752_();
                vertices.m_252986_(matrix, right, top, 0).m_85950_(1f, 0.43f, 0.08f, 0.28f * strength * topRight).m_5752_();
            }
        graphics.m_280262_();
    }

    /**
     * Cubic falloff of the clamped inverse distance: at the edge the result is 1, at half the
     * curve distance it is 0.125, and from the full distance inward it is 0.
     */
    private static float falloff(float distanceToEdge) {
        float inverse = MathCompat.clamp(1f - distanceToEdge, 0f, 1f);
        return inverse * inverse * inverse;
    }
}
