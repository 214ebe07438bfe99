/*
 * Draws a rocket aiming reticle on the HUD in place of the vanilla crosshair, and marks anything
 * blocking the launch path. Each frame, begin() clears the shared static state (center, obstacle,
 * blocked). world() then fills it after the level is drawn: it projects the aim target and any
 * blocking hit into normalized screen space. The GUI handlers read that state later in the same
 * frame to cancel the vanilla crosshair and draw corner brackets plus an X over the obstacle.
 * RocketScope also reads hasObstruction().
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.client.VanillaGuiLayers;
import dev.mivaren.backport.event.RenderFrameEvent;
import dev.mivaren.mechanic.RocketAim;
import dev.mivaren.mechanic.RocketPrecision;
import dev.mivaren.mechanic.RocketTrace;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RocketReticle {
    /**
     * Normalized screen positions from project(), with x and y in 0..1 and y growing downward.
     * Each is null when its point is behind the camera, off screen, or not computed this frame.
     */
    private static Vector3f center;
    private static Vector3f obstacle;
    private static boolean blocked;
    /**
     * Vertical scale taken from the last world pass's projection matrix (m11). hud() uses it to
     * turn the spread angle into pixels.
     */
    private static double focal = 1.0;

    private static boolean tracking() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null && !mc.f_91066_.f_92062_ && mc.m_91288_() == mc.f_91074_ && RocketCarryClient.ready(mc.f_91074_);
    }

    private static boolean active() {
        // Hands off to the scope at 0.85: this reticle draws only below it, and RocketScope hides
        // the crosshair only above it. RocketScope.amount returns 0 whenever its own checks fail,
        // which keeps the reticle shown.
        return tracking() && RocketScope.amount(1F) < 0.85F;
    }

    @SubscribeEvent public static void begin(RenderFrameEvent.Pre e) { obstacle = null; center = null; blocked = false; }

    @SubscribeEvent
    public static void world(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !tracking()) return;
        Minecraft mc = Minecraft.m_91087_();
        float partial = mc.m_91296_(); LocalPlayer p = mc.f_91074_;
        Vec3 target = RocketAiming.target(partial), camera = e.getCamera().m_90583_();
        // Projection times camera pose maps camera-relative points to clip space. That is why the
        // target and the hit point both have the camera position subtracted before project().
        Matrix4f matrix = new Matrix4f(e.getProjectionMatrix()).mul(e.getPoseStack().m_85850_().m_252922_());
        center = project(matrix, target.m_82546_(camera)); focal = e.getProjectionMatrix().m11();
        RocketViewRotation view = RocketAiming.view(partial);
        RocketAim.Solution aim = RocketAim.solve(RocketAim.anchor(p.m_20318_(partial), view.yaw(), p.m_6047_(), p.m_6134_()), target, p.m_6134_(), view.yaw());
        HitResult hit = RocketTrace.launchClearance(p, p.m_20299_(partial), aim, .11).hit();
        // When the launch clearance finds nothing, a block ray from the rocket nose to the target
        // can still flag an obstruction. A hit within the .09 threshold of the target is ignored,
        // so the surface the target lies on does not count.
        if (hit == null) {
            BlockHitResult b = p.m_9236_().m_45547_(new ClipContext(aim.nose(), target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            if (b.m_6662_() != HitResult.Type.MISS && b.m_82450_().m_82557_(target) > .09) hit = b;
        }
        blocked = hit != null; if (blocked) obstacle = project(matrix, hit.m_82450_().m_82546_(camera));
    }

    /**
     * Applies the perspective divide and maps clip space to 0..1, flipping y so 0 is the top. For
     * example, clip (x=0.5w, y=0.5w) gives (0.75, 0.25), the upper right. Points with w at or
     * below .01 (behind or at the camera), non-finite results, and results outside the open unit
     * square return null.
     */
    private static Vector3f project(Matrix4f matrix, Vec3 point) {
        Vector4f v = matrix.transform(new Vector4f((float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_, 1));
        if (!v.isFinite() || v.w <= .01F) return null;
        float x = .5F + .5F * v.x / v.w, y = .5F - .5F * v.y / v.w;
        return x > 0 && x < 1 && y > 0 && y < 1 ? new Vector3f(x, y, 0) : null;
    }

    @SubscribeEvent
    public static void vanilla(RenderGuiOverlayEvent.Pre e) {
        // Cancels the vanilla crosshair only when this reticle will actually draw, so a missing
        // projection never leaves the player with no crosshair.
        if (active() && center != null && e.getOverlay().id().equals(VanillaGuiLayers.CROSSHAIR)) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post e) {
        if (!active() || center == null) return;
        GuiGraphics g = e.getGuiGraphics(); Minecraft mc = Minecraft.m_91087_();
        int x = Math.round(center.x * g.m_280182_()), y = Math.round(center.y * g.m_280206_());
        // Converts the spread (in degrees) to a half-gap in GUI pixels: tan(angle) times m11 gives
        // the NDC offset, and times half the GUI height gives pixels. For example, a 1° spread,
        // m11 1.73 and height 240 give 0.0175 × 1.73 × 120 ≈ 3.6. That rounds to 4, so the gap is
        // 8 before clamping to 4..35.
        int gap = 4 + (int) Math.round(Math.tan(Math.toRadians(RocketPrecision.spread(RocketAiming.settled()))) * Math.abs(focal) * g.m_280206_() * .5);
        gap = MathCompat.clamp(gap, 4, 35); int color = RocketCarryClient.loaded(mc.f_91074_) && !mc.f_91074_.m_5842_() ? 0xFFD3DEC1 : 0xFFD6A66B;
        if (RocketTriggerFeedback.flash(e.getPartialTick()) > 0) color = 0xFFFFC477;
        // For each of the four sign pairs, draws a 5-pixel horizontal arm and a 5-pixel vertical
        // arm at the corner (x±gap, y±gap), pointing away from the center. The min/max keeps each
        // fill's start below its end for either sign.
        for (int sx : new int[] { -1, 1 }) for (int sy : new int[] { -1, 1 }) {
            int xx = x + sx * gap, yy = y + sy * gap;
            g.m_280509_(Math.min(xx, xx + sx * 4), yy, Math.max(xx, xx + sx * 4) + 1, yy + 1, color);
            g.m_280509_(xx, Math.min(yy, yy + sy * 4), xx + 1, Math.max(yy, yy + sy * 4) + 1, color);
        }
        g.m_280509_(x, y, x + 1, y + 1, 0xFFE3AE65);
        if (obstacle != null) {
            int ox = Math.round(obstacle.x * g.m_280182_()), oy = Math.round(obstacle.y * g.m_280206_());
            // Draws an X of two 7-pixel diagonals centered on the obstacle's screen position.
            for (int i = -3; i <= 3; i++) { g.m_280509_(ox + i, oy + i, ox + i + 1, oy + i + 1, 0xFFFFAB55); g.m_280509_(ox + i, oy - i, ox + i + 1, oy - i + 1, 0xFFFFAB55); }
        }
    }

    /**
     * Stays false until world() finds a hit in the current frame. RocketScope reads it for
     * onTarget() and the Blocked shader uniform.
     */
    public static boolean hasObstruction() { return blocked; }
    private RocketReticle() {}
}
