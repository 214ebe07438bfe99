/*
 * Replaces the rocket panel's normal draw with an optic view while the player aims. During the
 * hand render, capture() stores the panel's matrices instead of drawing it. At the level stage,
 * target() projects the looked-at point to bottom-origin screen coordinates. At GUI Pre,
 * composite() blits a region of the scene around that point into a 512x320 feed and redraws the
 * stored panel on a cleared depth buffer. It then draws a quad on the panel's glass with a shader
 * fed the feed and carry status. begin() clears the per-frame state; tick() resets everything on a
 * world change. Any render exception sets failed, which turns the optic off until reload() or a
 * new level.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.client.RenderCompat;
import dev.mivaren.backport.client.VanillaGuiLayers;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.RenderFrameEvent;
import dev.mivaren.entity.RocketProjectile;
import dev.mivaren.mechanic.RocketTrace;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/** Renders the rocket panel separately and composites the live scene onto its glass mesh. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RocketScope {
    private static ShaderInstance shader;
    private static TextureTarget feed;
    private static Object level;
    private static Matrix4f glass;
    private static Panel deferred;
    /**
     * amount is the tick-rate aim amount, used by target() and crosshair(). targetX and targetY
     * are the aim point in 0..1 with y measured from the bottom, as the framebuffer crop expects.
     * A range of -1 means the pick missed.
     */
    private static float amount, targetX = 0.5F, targetY = 0.5F, range = -1F;
    private static boolean failed, aimValid, drawn, onTarget;
    private static int frames;
    /**
     * Read once at class load from a JVM system property. When set, composite() records center
     * error and qa() may be called.
     */
    private static final boolean QA = Boolean.getBoolean("aegis.rocket.scope.capture");
    private static RocketScopeGeometry.Bounds lastBounds;
    private static RocketScopeGeometry.Crop lastCrop;
    private static float maxCenterError;

    static void shader(ShaderInstance value) { shader = value; }
    /**
     * Frees the feed and clears failed, so the next composite() rebuilds the feed and tries the
     * optic again.
     */
    static void reload() { close(); failed = false; }
    private static void close() { if (feed != null) feed.m_83930_(); feed = null; glass = null; deferred = null; drawn = false; }

    /**
     * Mirrors RocketReticle.tracking(), but checks ownsHands instead of ready and adds a
     * camera-option check and a player-state check. Every caller treats a false result as "no
     * optic".
     */
    private static boolean eligible() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && mc.f_91080_ == null && mc.f_91074_ != null && mc.m_91288_() == mc.f_91074_
                && mc.f_91066_.m_92176_().m_90612_() && !mc.f_91066_.f_92062_ && !mc.f_91074_.m_20145_()
                && RocketCarryClient.ownsHands(mc.f_91074_);
    }
    public static float amount(float partial) { return eligible() ? RocketAiming.amount(partial) : 0; }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Compares the level by identity, so a new world drops the feed and clears failed. While
        // the game is paused, amount keeps its last value.
        if (level != mc.f_91073_) { level = mc.f_91073_; amount = 0; close(); failed = false; }
        if (!eligible()) { amount = 0; return; }
        if (mc.m_91104_()) return;
        amount = RocketAiming.amount(1F);
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { close(); level = null; amount = 0; }

    @SubscribeEvent public static void begin(RenderFrameEvent.Pre event) { glass = null; deferred = null; aimValid = false; drawn = false; onTarget = false; range = -1F; }

    @SubscribeEvent public static void target(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !eligible() || amount <= 0) return;
        Minecraft mc = Minecraft.m_91087_();
        HitResult hit = RocketTrace.pick(mc.f_91074_, mc.f_91074_.m_146892_(), mc.f_91074_.m_20154_(), 128);
        // Range is the distance from the eye to the pick point, up to the 128 pick length, or -1
        // on a miss.
        onTarget = targetable(mc.f_91074_, hit); range = hit.m_6662_() == HitResult.Type.MISS ? -1 : (float) mc.f_91074_.m_146892_().m_82554_(hit.m_82450_());
        Vec3 point = hit.m_82450_().m_82546_(event.getCamera().m_90583_());
        Vector4f clip = new Matrix4f(event.getProjectionMatrix()).mul(event.getPoseStack().m_85850_().m_252922_())
                .transform(new Vector4f((float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_, 1));
        // Unlike RocketReticle.project, y is not flipped, so targetY counts from the bottom. When
        // w is too small, targetX and targetY keep stale values, but aimValid stays false from
        // begin(), so composite() hides the optic.
        if (clip.isFinite() && clip.w > .05F) {
            targetX = (clip.x / clip.w + 1) * .5F; targetY = (clip.y / clip.w + 1) * .5F;
            aimValid = targetX > 0 && targetX < 1 && targetY > 0 && targetY < 1;
        }
    }

    /**
     * Requires a living entity that passes two entity-state checks and the player check, and that
     * RocketProjectile.permitted allows for this owner.
     */
    static boolean targetable(Entity owner, HitResult hit) {
        return hit instanceof EntityHitResult entity && entity.m_82443_() instanceof LivingEntity target
                && !target.m_20145_() && !target.m_20147_()
                && (!(target instanceof Player player) || !player.m_7500_())
                && RocketProjectile.permitted(owner, target);
    }

    /**
     * A target counts only while RocketReticle saw no obstruction this frame.
     */
    static boolean onTarget() { return onTarget && !RocketReticle.hasObstruction(); }
    static float range() { return range; }

    static boolean deferPanel() {
        return eligible();
    }

    /**
     * Saves copies of the pose, projection and model view so renderPanel() can redraw the panel
     * later, at GUI time. glass maps panel-local points to clip space through the panel's own
     * transform. The push/pop leaves the caller's pose stack as it was.
     */
    static void capture(PoseStack pose, ModelPart panel, int light) {
        deferred = new Panel(RenderCompat.copy(pose.m_85850_()), new Matrix4f(RenderSystem.getProjectionMatrix()),
                new Matrix4f(RenderSystem.getModelViewMatrix()), panel, light);
        pose.m_85836_(); panel.m_104299_(pose); glass = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix()).mul(pose.m_85850_().m_252922_()); pose.m_85849_();
    }

    private static void renderPanel() {
        if (deferred == null) return;
        Minecraft mc = Minecraft.m_91087_();
        Panel p = deferred;
        Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting oldSort = RenderSystem.getVertexSorting();
        PoseStack stack = RenderSystem.getModelViewStack();
        stack.m_85836_();
        try {
            // Swaps in the captured matrices on a pushed model-view stack. The finally block
            // restores the projection and sorting and pops the stack even if drawing throws. It
            // also nulls deferred, so each capture is drawn at most once.
            RenderSystem.setProjectionMatrix(p.projection, VertexSorting.f_276450_);
            stack.m_85850_().m_252922_().set(p.modelView); RenderSystem.applyModelViewMatrix();
            PoseStack pose = new PoseStack(); pose.m_252931_(p.pose.m_252922_()); pose.m_85850_().m_252943_().set(p.pose.m_252943_());
            // Clears the depth buffer first, so the level's depth cannot hide the panel.
            RenderSystem.depthMask(true); RenderSystem.clear(256, Minecraft.f_91002_);
            RenderSystem.enableDepthTest(); mc.f_91063_.m_109154_().m_109896_();
            RenderType material = RenderType.m_110431_(MivaRen.id("textures/models/armor/rocket_armor.png"));
            MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
            p.model.m_104301_(pose, buffers.m_6299_(material), p.light, OverlayTexture.f_118083_);
            buffers.m_109912_(material);
        } finally {
            mc.f_91063_.m_109154_().m_109891_(); stack.m_85849_(); RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(oldProjection, oldSort); deferred = null;
        }
    }

    @SubscribeEvent public static void crosshair(RenderGuiOverlayEvent.Pre event) {
        if (drawn && amount > .85F && event.getOverlay().id().equals(VanillaGuiLayers.CROSSHAIR)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void composite(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        // No capture this frame means the panel was drawn normally, so there is nothing to
        // composite.
        if (deferred == null) return;
        float strength = amount(event.getPartialTick());
        RenderTarget main = mc.m_91385_();
        RocketScopeGeometry.Bounds bounds = RocketScopeGeometry.bounds(glass, main.f_83915_, main.f_83916_);
        // The crop is computed in framebuffer pixels around the aim point, using the bottom-origin
        // targetY.
        RocketScopeGeometry.Crop crop = bounds == null ? null : RocketScopeGeometry.crop(bounds, targetX * main.f_83915_, targetY * main.f_83916_, main.f_83915_, main.f_83916_);
        boolean show = eligible() && aimValid && shader != null && !failed && strength > .01F && crop != null;
        // Saves framebuffer bindings, viewport, enables, blend and shader. The finally block
        // restores them, including on the early return below and when an exception is caught.
        int drawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING), readFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4]; GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST), blend = GL11.glIsEnabled(GL11.GL_BLEND), cull = GL11.glIsEnabled(GL11.GL_CULL_FACE), scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST), writeDepth = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int src = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), dst = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB), srcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), dstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA), eq = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB), eqA = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        ShaderInstance oldShader = RenderSystem.getShader();
        try {
            RenderSystem.disableScissor(); RenderSystem.disableDepthTest(); RenderSystem.depthMask(false); RenderSystem.disableCull();
            if (show) {
                // The feed is created lazily and reused until close(). The blit copies the crop of
                // the finished scene before the panel is drawn, so the feed never contains the
                // panel itself.
                if (feed == null) { feed = new TextureTarget(512, 320, false, Minecraft.f_91002_); feed.m_83936_(GL11.GL_LINEAR); }
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, feed.f_83920_);
                GL30.glBlitFramebuffer(crop.left(), crop.bottom(), crop.right(), crop.top(), 0, 0, 512, 320, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            }
            main.m_83947_(true);
            // The panel is redrawn even when show is false, so hiding the optic still leaves the
            // panel visible.
            renderPanel();
            if (!show) return;
            RenderSystem.disableDepthTest(); RenderSystem.depthMask(false); RenderSystem.disableCull(); main.m_83947_(true);
            shader.m_173350_("Scene", feed.m_83975_());
            // Strength is eased with s²(3−2s): 0.25 gives 0.156, 0.5 stays 0.5, and 1 stays 1.
            shader.m_173348_("GlassTransform").m_5679_(glass); shader.m_173348_("Strength").m_5985_(strength * strength * (3 - 2 * strength));
            shader.m_173348_("Ready").m_5985_(RocketCarryClient.loaded(mc.f_91074_) && !mc.f_91074_.m_5842_() && RocketCarryClient.cooldown(mc.f_91074_) == 0 ? 1F : 0F);
            shader.m_173348_("Ammo").m_5985_(RocketCarryClient.rounds(mc.f_91074_)); shader.m_173348_("Recovery").m_5985_(RocketCarryClient.recovery(mc.f_91074_));
            shader.m_173348_("Settled").m_5985_(RocketAiming.settled()); shader.m_173348_("Blocked").m_5985_(RocketReticle.hasObstruction() ? 1F : 0F);
            shader.m_173348_("OnTarget").m_5985_(onTarget() ? 1F : 0F); shader.m_173348_("Range").m_5985_(range);
            shader.m_173348_("Feedback").m_5985_(RocketTriggerFeedback.flash(event.getPartialTick()));
            RenderSystem.enableBlend(); RenderSystem.blendEquation(GL14.GL_FUNC_ADD); RenderSystem.defaultBlendFunc(); RenderSystem.setShader(() -> shader);
            BufferBuilder b = RenderCompat.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            // Half extents 0.11875 by 0.07421875 give a 1.6 aspect ratio, matching the 512x320
            // feed. These panel-local corners are passed with GlassTransform. The u coordinates
            // are reversed along x: +x gets u=0.
            float x = 0.11875F, y = 0.07421875F, z = .017F;
            b.m_5483_(x, -y, z).m_7421_(0, 1).m_5752_(); b.m_5483_(-x, -y, z).m_7421_(1, 1).m_5752_(); b.m_5483_(-x, y, z).m_7421_(1, 0).m_5752_(); b.m_5483_(x, y, z).m_7421_(0, 0).m_5752_();
            BufferUploader.m_231202_(b.m_231175_()); drawn = true; frames++;
            lastBounds = bounds; lastCrop = crop;
            // The largest absolute NDC coordinate of the glass origin is recorded only once the
            // aim has settled. qa() requires it to stay within .002.
            if (QA && RocketScopeGeometry.settled(strength)) {
                Vector4f center = RocketScopeGeometry.corner(glass, 0, 0);
                maxCenterError = Math.max(maxCenterError, Math.max(Math.abs(center.x / center.w), Math.abs(center.y / center.w)));
            }
        } catch (Exception ex) { failed = true; close(); LogUtils.getLogger().error("RPG optic unavailable; retaining ordinary crosshair and controls", ex); } finally {
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo); GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]); RenderSystem.depthMask(writeDepth); if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest(); if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull(); RenderSystem.blendFuncSeparate(src, dst, srcA, dstA); GL20.glBlendEquationSeparate(eq, eqA); if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend(); if (scissor) GlStateManager._enableScissorTest(); else GlStateManager._disableScissorTest(); if (oldShader != null) RenderSystem.setShader(() -> oldShader);
        }
    }

    public static String qa() {
        if (!QA) throw new IllegalStateException("Not an optic QA session");
        if (failed || frames < 5 || lastBounds == null || lastCrop == null) throw new AssertionError("No live optic: frames=" + frames + " failed=" + failed);
        // Magnification is glass width over crop width. For example, 360 px of glass showing a 200
        // px crop gives 1.8, which must be within .04.
        float zoom = lastBounds.width() / (lastCrop.right() - lastCrop.left());
        if (Math.abs(zoom - 1.8F) > .04) throw new AssertionError("Optic scale " + zoom);
        if (maxCenterError > .002F) throw new AssertionError("ADS is off center " + maxCenterError);
        int old = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING), min = 255, max = 0;
        ByteBuffer pixels = MemoryUtil.memAlloc(512 * 320 * 4);
        try {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, feed.f_83920_);
            GL11.glReadPixels(0, 0, 512, 320, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            // Averages RGB per pixel and tracks the min and max. A spread under 12 means the feed
            // is uniform, which is reported as blank or stale.
            for (int i = 0; i < pixels.capacity(); i += 4) { int v = ((pixels.get(i) & 255) + (pixels.get(i + 1) & 255) + (pixels.get(i + 2) & 255)) / 3; min = Math.min(min, v); max = Math.max(max, v); }
            if (max - min < 12) throw new AssertionError("Blank/stale optical feed: " + min + ".." + max);
        } finally { GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, old); MemoryUtil.memFree(pixels); }
        return "frames=" + frames + " magnification=" + zoom + " maxCenterError=" + maxCenterError + " luminance=" + min + ".." + max + " glass=" + lastBounds + " source=" + lastCrop;
    }

    /**
     * The state capture() saves for renderPanel(): pose, matrices, model part and light.
     */
    private record Panel(PoseStack.Pose pose, Matrix4f projection, Matrix4f modelView,
                         ModelPart model, int light) {
    }

    private RocketScope() {}
}
