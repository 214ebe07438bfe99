/*
 * Draws a soft glowing outline around players' aura armor in screen space. The armor layer calls
 * begin to get a per-player Capture, which records vertex positions while the entity pass runs.
 * AFTER_ENTITIES stores the view and projection matrices. AFTER_LEVEL then draws every capture
 * into a mask target and blurs it in two half-resolution passes. The GUI pre-event composites the
 * mask and blur onto the main target, but only when that prepare pass set ready at the current
 * size. Frame start and level changes clear captures and matrices, and any exception during
 * rendering sets failed, which disables the effect until reload or a level change.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.client.RenderCompat;
import dev.mivaren.backport.event.RenderFrameEvent;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryUtil;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class AuraOutlineEffect {
	/**
	 * Keyed by entity id and capped at 16 by begin; insertion order fixes the order in which
	 * captures are emitted into the mask mesh.
	 */
	private static final Map<Integer, Capture> CAPTURES = new LinkedHashMap<>();
	private static ShaderInstance maskProgram;
	private static ShaderInstance blurProgram;
	private static ShaderInstance compositeProgram;
	private static TextureTarget mask;
	private static TextureTarget horizontal;
	private static TextureTarget soft;
	private static Matrix4f view;
	private static Matrix4f projection;
	/**
	 * Held as Object and compared by identity in check, only to notice when the client switches
	 * worlds.
	 */
	private static Object level;
	private static boolean failed;
	/**
	 * Set only after a complete prepare pass; cleared by the composite, frame start and close, so
	 * a mask is composited at most once.
	 */
	private static boolean ready;
	/**
	 * Read once from a system property when the class loads; every QA counter and check below is
	 * inert without it.
	 */
	private static final boolean QA = Boolean.getBoolean("aegis.aura.outline-qa");
	/**
	 * Null means no check is pending; requestCheck sets it and checkPixels consumes it.
	 */
	private static Boolean expectedVisible;
	private static int frames;
	private static int visibleChecks;
	private static int hiddenChecks;
	private static String failure;
	private AuraOutlineEffect() {}

	static void maskShader(ShaderInstance shader) { maskProgram = shader; }
	static void blurShader(ShaderInstance shader) { blurProgram = shader; }
	static void compositeShader(ShaderInstance shader) { compositeProgram = shader; }
	/**
	 * Keeps the shader fields but drops targets and captures, and clears failed so the next frame
	 * retries.
	 */
	static void reload() { close(); failed = false; }

	/**
	 * Nulling the targets after calling m_83930_ on each forces ensure to allocate fresh ones at
	 * the next prepare pass.
	 */
	private static void close() {
		if (mask != null) mask.m_83930_();
		if (horizontal != null) horizontal.m_83930_();
		if (soft != null) soft.m_83930_();
		soft = horizontal = mask = null;
		CAPTURES.clear();
		projection = null;
		view = null;
		ready = false;
	}
	/**
	 * Any change of the client's level, including to or from null, resets everything and re-arms
	 * the effect after a failure.
	 */
	private static void check() {
		Object current = Minecraft.m_91087_().f_91073_;
		if (level != current) { level = current; close(); failed = false; }
	}

	/**
	 * Clearing at frame start means a player who is not rendered this frame leaves no stale
	 * outline behind.
	 */
	@SubscribeEvent public static void frame(RenderFrameEvent.Pre event) {
		check();
		CAPTURES.clear();
		projection = null;
		view = null;
		ready = false;
	}
	@SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		close();
		// With level null, the next check compares against whatever level exists then.
		level = null;
	}
	@SubscribeEvent public static void matrices(RenderLevelStageEvent event) {
		// The prepare pass needs the matrices stored at AFTER_ENTITIES earlier in the same frame;
		// render returns while they are null.
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) { render(true); return; }
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
		// Both matrices are copied so later changes to the render system or pose stack do not
		// alter what the mask shader receives.
		view = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(event.getPoseStack().m_85850_().m_252922_());
		projection = new Matrix4f(event.getProjectionMatrix());
	}

	/**
	 * Returns null while failed, when 16 other players are already captured (a player already in
	 * the map still passes), or when aura strength is at most .002. A reused capture has count
	 * reset, so rendering the same player twice in a frame overwrites rather than appends.
	 * Example: strength .5 gives alpha 127 (127.5 truncated), and age 480 gives phase 2.
	 */
	static Capture begin(Player player, float partial) {
		check();
		if (failed || CAPTURES.size() >= 16 && !CAPTURES.containsKey(player.m_19879_())) return null;
		float strength = AuraCombatClient.auraAmount(player, partial);
		if (strength <= .002) return null;
		var mc = Minecraft.m_91087_();
		Capture capture = CAPTURES.computeIfAbsent(player.m_19879_(), id -> new Capture());
		capture.count = 0;
		capture.alpha = (int)(strength * 255F);
		capture.phase = AuraCombatClient.auraAge(player, partial) / 240F;
		// The player's interpolated Y minus the camera's Y, used by emit so the color bands start
		// at the feet.
		capture.feet = (float)(player.m_20318_(partial).f_82480_ - mc.f_91063_.m_109153_().m_90583_().f_82480_);
		return capture;
	}

	// Records only vertex positions; colors are assigned when the mask mesh is emitted.
	static final class Capture implements VertexConsumer {
		/**
		 * Flat x, y, z floats; 24,576 floats hold 8,192 vertices before the first doubling.
		 */
		private float[] positions = new float[24_576];
		private int count;
		private int alpha;
		private float phase;
		private float feet;
		@Override public VertexConsumer m_5483_(double x, double y, double z) {
			// count counts floats, so the cap is 32,768 vertices; later positions are dropped
			// silently. Doubling from 24,576 to 49,152 to 98,304 lands exactly on the cap.
			if (count >= 98_304) return this;
			if (count + 3 > positions.length) positions = Arrays.copyOf(positions, positions.length * 2);
			positions[count++] = (float)x;
			positions[count++] = (float)y;
			positions[count++] = (float)z;
			return this;
		}
		/**
		 * These overrides ignore their arguments, so only m_5483_ changes the capture.
		 */
		@Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
		@Override public VertexConsumer m_7421_(float u, float v) { return this; }
		@Override public VertexConsumer m_7122_(int u, int v) { return this; }
		@Override public VertexConsumer m_7120_(int u, int v) { return this; }
		@Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
		@Override public void m_5752_() {}
		@Override public void m_7404_(int r, int g, int b, int a) {}
		@Override public void m_141991_() {}

		/**
		 * Rounds down to a multiple of 12 floats, that is, whole four-vertex quads for the QUADS
		 * mesh, so a quad cut off by the cap is skipped. Example: count 30 gives end 24, which is
		 * 8 vertices. Color depends on phase plus height above the feet times .43, so it bands
		 * vertically and shifts as the aura ages.
		 */
		void emit(BufferBuilder out) {
			int end = count - count % 12;
			for (int i = 0; i < end; i += 3) {
				int color = AuraActiveGeometry.color(phase + (positions[i + 1] - feet) * .43F);
				out.m_5483_(positions[i], positions[i + 1], positions[i + 2])
					.m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, alpha).m_5752_();
			}
		}
	}

	/**
	 * Reallocates all three targets only when the mask size differs from the requested size. The
	 * blur targets are half size with a minimum of 1: 1920x1080 gives 960x540, and a width of 1
	 * stays 1.
	 */
	private static void ensure(int width, int height) {
		if (mask != null && mask.f_83915_ == width && mask.f_83916_ == height) return;
		if (mask != null) mask.m_83930_();
		if (horizontal != null) horizontal.m_83930_();
		if (soft != null) soft.m_83930_();
		mask = new TextureTarget(width, height, false, Minecraft.f_91002_);
		horizontal = new TextureTarget(Math.max(1, width / 2), Math.max(1, height / 2), false, Minecraft.f_91002_);
		soft = new TextureTarget(Math.max(1, width / 2), Math.max(1, height / 2), false, Minecraft.f_91002_);
		for (var target : new TextureTarget[]{mask, horizontal, soft}) { target.m_83931_(0, 0, 0, 0); target.m_83936_(9729); }
	}

	/**
	 * Composites before the GUI is drawn, using the mask prepared at AFTER_LEVEL.
	 */
	@SubscribeEvent public static void gui(RenderGuiEvent.Pre event) { render(false); }

	/**
	 * With prepare true it builds the mask and blur; with false it composites. Both first drop
	 * captures whose id no longer resolves to a player, or whose player fails m_20145_ or the
	 * visual check, or that is the camera entity under the same camera check the layer uses.
	 */
	private static void render(boolean prepare) {
		check();
		var mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null || failed || maskProgram == null || blurProgram == null || compositeProgram == null || view == null || projection == null) return;
		CAPTURES.entrySet().removeIf(entry -> {
			Entity entity = mc.f_91073_.m_6815_(entry.getKey());
			return !(entity instanceof Player player) || player.m_20145_() || !AuraCombatClient.visual(player)
				|| (player == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_());
		});
		if (CAPTURES.isEmpty()) return;
		var main = mc.m_91385_();
		// If the window was resized between the two passes, the composite is skipped for that
		// frame rather than sampling a mask of the wrong size.
		if (!prepare && (!ready || mask.f_83915_ != main.f_83915_ || mask.f_83916_ != main.f_83916_)) return;
		// Save the GL state touched by the passes so it can be restored afterwards.
		int framebuffer = GL11.glGetInteger(36006);
		// Everything queried here is restored in the finally block, even when a pass throws.
		int readFramebuffer = GL11.glGetInteger(36010);
		int[] viewport = new int[4];
		GL11.glGetIntegerv(2978, viewport);
		boolean depth = GL11.glIsEnabled(2929);
		boolean blend = GL11.glIsEnabled(3042);
		boolean cull = GL11.glIsEnabled(2884);
		boolean depthWrite = GL11.glGetBoolean(2930);
		int src = GL11.glGetInteger(32969);
		int dst = GL11.glGetInteger(32968);
		int srcAlpha = GL11.glGetInteger(32971);
		int dstAlpha = GL11.glGetInteger(32970);
		int equation = GL11.glGetInteger(32777);
		int equationAlpha = GL11.glGetInteger(34877);
		ShaderInstance previous = RenderSystem.getShader();
		try {
			// No pass tests or writes depth.
			RenderSystem.disableDepthTest();
			RenderSystem.depthMask(false);
			RenderSystem.disableCull();
			RenderSystem.disableBlend();
			if (prepare) {
				ensure(main.f_83915_, main.f_83916_);
				// The mask target's contents are reset before this frame's captures are drawn into
				// it.
				mask.m_83954_(Minecraft.f_91002_);
				mask.m_83947_(true);
				// The mask shader works from the scene depth of the main target plus the matrices
				// and target size stored for this frame.
				maskProgram.m_173350_("SceneDepth", main.m_83980_());
				maskProgram.m_173348_("WorldView").m_5679_(view);
				maskProgram.m_173348_("WorldProjection").m_5679_(projection);
				maskProgram.m_173348_("TargetSize").m_7971_(main.f_83915_, main.f_83916_);
				RenderSystem.enableBlend();
				// The mask draw uses its own blend equation, which is switched back before the
				// blur passes.
				RenderSystem.blendEquation(32776);
				RenderSystem.setShader(() -> maskProgram);
				BufferBuilder mesh = RenderCompat.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
				CAPTURES.values().forEach(capture -> capture.emit(mesh));
				var built = mesh.m_231175_();
				// m_231175_ can yield null, for example when every capture has fewer than four
				// vertices; then nothing is uploaded.
				if (built != null) BufferUploader.m_231202_(built);
				RenderSystem.blendEquation(32774);
				RenderSystem.disableBlend();
				// Runs while the mask is still the bound target, before the blur passes rebind
				// output.
				if (QA && expectedVisible != null) checkPixels();
				// Height over 1,000 clamped to .75 to 2.4: 1080 gives 1.08, 600 gives .75 and 4320
				// gives 2.4. At 1920x1080 the horizontal step is 3 × 1.08 / 1920 ≈ .00169 in
				// texture units.
				float scale = MathCompat.clamp(main.f_83916_ / 1_000F, .75F, 2.4F);
				RenderSystem.blendEquation(32774);
				// A separable blur: horizontal from mask into horizontal, then vertical from
				// horizontal into soft.
				blur(mask, horizontal, 3F * scale / main.f_83915_, 0);
				blur(horizontal, soft, 0, 3F * scale / main.f_83916_);
				// Reached only when every step above succeeded, so the composite never uses a
				// half-built mask.
				ready = true;
			} else {
				float scale = MathCompat.clamp(main.f_83916_ / 1_000F, .75F, 2.4F);
				main.m_83947_(true);
				RenderSystem.enableBlend();
				RenderSystem.blendFunc(1, 771);
				compositeProgram.m_173350_("MaskSampler", mask.m_83975_());
				compositeProgram.m_173350_("GlowSampler", soft.m_83975_());
				// At 1080 lines the vertical edge step is 1.6 × 1.08 / 1080 = .0016.
				compositeProgram.m_173348_("EdgeStep").m_7971_(1.6F * scale / main.f_83915_, 1.6F * scale / main.f_83916_);
				RenderSystem.setShader(() -> compositeProgram);
				quad();
				if (QA) frames++;
				ready = false;
			}
		} catch (Exception e) {
			failed = true;
			close();
			LogUtils.getLogger().error("Aura outline unavailable; keeping the original armor and effects", e);
			if (QA) failure = e.toString();
		} finally {
			GlStateManager._glBindFramebuffer(36009, framebuffer);
			GlStateManager._glBindFramebuffer(36008, readFramebuffer);
			RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
			RenderSystem.depthMask(depthWrite);
			if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
			if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
			RenderSystem.blendFuncSeparate(src, dst, srcAlpha, dstAlpha);
			GL20.glBlendEquationSeparate(equation, equationAlpha);
			// Blend is enabled or disabled last, after the saved functions and equations are back
			// in place.
			if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
			// The previous shader is restored only when there was one.
			if (previous != null) RenderSystem.setShader(() -> previous);
		}
	}

	/**
	 * Draws a full-target quad into out that samples in, offset by Step; each call passes zero on
	 * one axis, so each call blurs along one direction.
	 */
	private static void blur(TextureTarget in, TextureTarget out, float x, float y) {
		out.m_83947_(true);
		blurProgram.m_173350_("InputSampler", in.m_83975_());
		blurProgram.m_173348_("Step").m_7971_(x, y);
		RenderSystem.setShader(() -> blurProgram);
		quad();
	}

	/**
	 * Corners at -1 and 1 cover whatever target is currently bound.
	 */
	private static void quad() {
		BufferBuilder buffer = RenderCompat.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
		buffer.m_5483_(-1, -1, 0).m_5752_();
		buffer.m_5483_(1, -1, 0).m_5752_();
		buffer.m_5483_(1, 1, 0).m_5752_();
		buffer.m_5483_(-1, 1, 0).m_5752_();
		BufferUploader.m_231202_(buffer.m_231175_());
	}

	/** QA only: the next mask pass checks whether the silhouette is visible or hidden. */
	static void requestCheck(boolean visible) { if (QA) expectedVisible = visible; }

	/**
	 * Reads the whole mask as RGBA, 1920x1080 needing 8,294,400 bytes, and counts pixels whose
	 * brightest color channel exceeds 8. A visible check needs at least 100 such pixels and a
	 * hidden check needs none. A failure message is recorded; otherwise the matching counter
	 * rises. Clearing expectedVisible in finally means each request is checked once.
	 */
	private static void checkPixels() {
		ByteBuffer pixels = MemoryUtil.memAlloc(mask.f_83915_ * mask.f_83916_ * 4);
		try {
			GL11.glReadPixels(0, 0, mask.f_83915_, mask.f_83916_, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
			int count = 0;
			for (int i = 0; i < pixels.capacity(); i += 4)
				if (Math.max(pixels.get(i) & 255, Math.max(pixels.get(i + 1) & 255, pixels.get(i + 2) & 255)) > 8) count++;
			// Unboxing is sound here because the caller runs this only when expectedVisible is
			// non-null.
			if (expectedVisible ? count < 100 : count > 0) failure = "Silhouette visibility expected=" + expectedVisible + " pixels=" + count;
			else if (expectedVisible) visibleChecks++; else hiddenChecks++;
			System.out.println("AURA_OUTLINE_MASK_CHECK visible=" + expectedVisible + " pixels=" + count);
		} finally {
			MemoryUtil.memFree(pixels);
			expectedVisible = null;
		}
	}

	/**
	 * Throws if any QA failure was recorded; the captures figure is the map size at the time of
	 * the call.
	 */
	static String qa() { if (failure != null) throw new AssertionError(failure); return "frames=" + frames + " visible=" + visibleChecks + " hidden=" + hiddenChecks + " captures=" + CAPTURES.size(); }
}
