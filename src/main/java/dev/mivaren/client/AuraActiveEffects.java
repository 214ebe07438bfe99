/*
 * Draws an aura around nearby players: flowing body streams, a ground ring and rising ribbons,
 * plus cuff strands and attack pulses on their arms. hands takes a model and pose, snapshots the
 * arm geometry and stores it in HANDS, or draws first-person hands at once. render captures the
 * world matrices at AFTER_ENTITIES and draws bodies and stored hands at AFTER_PARTICLES. Every
 * shape ends in quad, once for a soft outer pass and once for a narrow core pass. frame and a
 * level change clear all per-frame state.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.client.RenderCompat;
import dev.mivaren.backport.event.RenderFrameEvent;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Subscribes on the client only; frame and render come from events, while hands is called directly
 * by package code.
 */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class AuraActiveEffects {
	private AuraActiveEffects() {
	}

	/**
	 * The axes come straight from the forearm matrix without normalising, so offsets along them
	 * scale with the model transform.
	 */
	private record Cuff(Vec3 point, Vec3 side, Vec3 up, Vec3 forward) {
		/**
		 * Each axis is mapped as f(point + axis) minus f(point), so a pure translation leaves axes
		 * unchanged while the deferred camera conversion also rotates and rescales them.
		 */
		Cuff map(UnaryOperator<Vec3> f) {
			Vec3 p = f.apply(point);
			return new Cuff(p, f.apply(point.m_82549_(side)).m_82546_(p), f.apply(point.m_82549_(up)).m_82546_(p), f.apply(point.m_82549_(forward)).m_82546_(p));
		}
	}

	/**
	 * The palm axes are unit length; shoulder is the arm pivot, used as the start of the attack
	 * pulse path.
	 */
	private record Arm(Vec3 palm, Vec3 side, Vec3 up, Vec3 forward, Vec3 shoulder, Cuff cuff) {
		Arm map(UnaryOperator<Vec3> f) {
			Vec3 p = f.apply(palm);
			return new Arm(p, f.apply(palm.m_82549_(side)).m_82546_(p), f.apply(palm.m_82549_(up)).m_82546_(p), f.apply(palm.m_82549_(forward)).m_82546_(p),
					f.apply(shoulder), cuff.map(f));
		}
	}

	/**
	 * owner is the entity id looked up again at draw time; view marks a first-person record.
	 */
	private record Hands(int owner, boolean view, Arm right, Arm left, float age, float amount, float attack, int variant) {
	}

	/**
	 * Owner plus view lets one player hold a first-person and a third-person record at once;
	 * another put with the same key replaces the old one.
	 */
	private record Key(int owner, boolean view) {
	}

	/**
	 * core selects the narrow, whitened centre pass instead of the wide soft pass.
	 */
	private record Ink(VertexConsumer vertices, Matrix4f matrix, boolean core) {
	}

	/**
	 * Insertion order is kept, so stored hands draw in the order they were recorded.
	 */
	private static final Map<Key, Hands> HANDS = new LinkedHashMap<>();
	/**
	 * A private buffer source over a 64 * 1024-byte builder, separate from the buffers passed to
	 * hands.
	 */
	private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109898_(new BufferBuilder(64 * 1024));
	/**
	 * Set at AFTER_ENTITIES; while null, first-person hands cannot be deferred and draw
	 * immediately.
	 */
	private static Matrix4f worldView;
	private static Matrix4f worldProjection;
	private static Object level;
	/**
	 * Set at AFTER_PARTICLES; after that, first-person hands in the same frame draw immediately
	 * because the world pass is over.
	 */
	private static boolean worldDrawn;

	/**
	 * Compares the level by identity and drops every stored hand and matrix when it changes, so no
	 * record outlives its world.
	 */
	private static void check() {
		Object current = Minecraft.m_91087_().f_91073_;
		if (level != current) {
			level = current;
			HANDS.clear();
			worldView = null;
			worldProjection = null;
			worldDrawn = false;
		}
	}

	/**
	 * Clearing at frame start means only hands recorded during the current frame are drawn.
	 */
	@SubscribeEvent
	public static void frame(RenderFrameEvent.Pre event) {
		check();
		HANDS.clear();
		worldView = null;
		worldProjection = null;
		worldDrawn = false;
	}

	static void hands(AuraArmorModel model, PoseStack pose, MultiBufferSource buffers, Player p, float partial, boolean first) {
		check();
		Minecraft mc = Minecraft.m_91087_();
		// Invisible, non-visual or level-less cases record nothing and draw nothing.
		if (p.m_20145_() || !AuraCombatClient.visual(p) || mc.f_91073_ == null) return;
		if (first && mc.f_91066_.f_92062_) return;
		// Compares m_20238_ against the camera position with a cut-off of 32 * 32 = 1024, matching
		// the filter in render.
		if (p.m_20238_(mc.f_91063_.m_109153_().m_90583_()) > 32 * 32) return;
		float amount = AuraCombatClient.auraAmount(p, partial), age = AuraCombatClient.auraAge(p, partial);
		if (amount <= 0.001F) return;
		AuraMotion.Pose state = AuraCombatClient.pose(p, partial, first);
		Arm r = arm(model, pose, false, state.right());
		Arm l = arm(model, pose, true, state.left());
		// First-person records take hand attack age and variant, others the general effect age and
		// variant.
		Hands h = new Hands(p.m_19879_(), first, r, l, age, amount, first ? AuraCombatClient.handAttackAge(p, partial) : AuraCombatClient.effectAge(p, partial),
				first ? AuraCombatClient.handVariant(p) : AuraCombatClient.effectVariant(p));
		Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
		// Deferral needs both captured matrices and a world pass not yet drawn, i.e. a call
		// between AFTER_ENTITIES and AFTER_PARTICLES.
		if (first && !worldDrawn && worldView != null && worldProjection != null) {
			// Deferred first-person hands: move hand-space points into world space so they draw with the level pass.
			Matrix4f handView = new Matrix4f(RenderSystem.getModelViewMatrix()), projection = new Matrix4f(RenderSystem.getProjectionMatrix()), inverse = new Matrix4f(worldView).invert();
			UnaryOperator<Vec3> convert = v -> {
				Vector3f eye = handView.transformPosition(v.m_252839_());
				// Scaling eye-space x and y by the hand projection's m00 and m11 over the world
				// projection's makes the world projection place each point at the same screen spot
				// the hand projection would.
				eye.x *= projection.m00() / worldProjection.m00();
				eye.y *= projection.m11() / worldProjection.m11();
				return new Vec3(inverse.transformPosition(eye)).m_82549_(camera);
			};
			// Points end up in absolute world coordinates; drawHands subtracts the camera again at
			// draw time.
			HANDS.put(new Key(h.owner, true), map(h, convert));
			if (QA) deferred++;
		} else if (first) {
			// Draws in hand space with an identity matrix and a zero camera, outer pass before
			// core, ending each type's batch before taking the next.
			for (boolean core : new boolean[]{false, true}) {
				RenderType t = core ? AuraEffectType.HAND_CORE : AuraEffectType.HAND;
				drawHands(new Ink(BUFFERS.m_6299_(t), new Matrix4f(), core), h, Vec3.f_82478_);
				BUFFERS.m_109912_(t);
			}
		} else if (HANDS.size() < 64 || HANDS.containsKey(new Key(h.owner, false)))
			HANDS.put(new Key(h.owner, false), map(h, v -> v.m_82549_(camera)));
	}

	private static Hands map(Hands h, UnaryOperator<Vec3> f) {
		return new Hands(h.owner, h.view, h.right.map(f), h.left.map(f), h.age, h.amount, h.attack, h.variant);
	}

	/**
	 * Reads everything from the pose stack as the model currently holds it, so it must run while
	 * that pose is in effect.
	 */
	private static Arm arm(AuraArmorModel model, PoseStack pose, boolean left, AuraMotion.Arm a) {
		Matrix4f m = model.effectPalm(pose, left, a, a);
		// Palm point is a fixed offset in the palm matrix's local space, in model units.
		Vec3 palm = new Vec3(m.transformPosition(0, 0.0625F, -0.1625F, new Vector3f()));
		ModelPart root = left ? model.f_102812_ : model.f_102811_;
		Matrix4f forearm = model.effectForearm(pose, left);
		Cuff cuff = new Cuff(new Vec3(forearm.transformPosition(0, .125F, -.17F, new Vector3f())), vector(forearm, 1, 0, 0), vector(forearm, 0, -1, 0),
				vector(forearm, 0, 0, -1));
		return new Arm(palm, direction(m, 1, 0, 0), direction(m, 0, -1, 0), direction(m, 0, 0, -1),
				new Vec3(pose.m_85850_().m_252922_().transformPosition(root.f_104200_ / 16, root.f_104201_ / 16, root.f_104202_ / 16, new Vector3f())), cuff);
	}
	/**
	 * Normalised, unlike vector, which keeps the matrix scale for the cuff axes.
	 */
	private static Vec3 direction(Matrix4f m, float x, float y, float z) {
		return new Vec3(m.transformDirection(new Vector3f(x, y, z))).m_82541_();
	}

	private static Vec3 vector(Matrix4f m, float x, float y, float z) {
		return new Vec3(m.transformDirection(new Vector3f(x, y, z)));
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		check();
		// AFTER_ENTITIES only captures the combined view (model-view times pose) and the
		// projection for deferring first-person hands.
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
			worldView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(event.getPoseStack().m_85850_().m_252922_());
			worldProjection = new Matrix4f(event.getProjectionMatrix());
			return;
		}
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
		worldDrawn = true;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return;
		float partial = event.getPartialTick();
		Vec3 camera = event.getCamera().m_90583_();
		// Keeps at most the 24 nearest eligible players within the 1024 squared cut-off, nearest
		// first.
		List<AbstractClientPlayer> actors = mc.f_91073_.m_6907_().stream()
				.filter(p -> eligible(p) && p.m_20238_(camera) < 32 * 32)
				.sorted(Comparator.comparingDouble(p -> p.m_20238_(camera))).limit(24).toList();
		// Both passes walk the same players and hands; the outer pass runs first, so the core pass
		// draws over it.
		for (boolean core : new boolean[]{false, true}) {
			RenderType t = core ? AuraEffectType.WORLD_CORE : AuraEffectType.WORLD;
			Ink out = new Ink(BUFFERS.m_6299_(t), event.getPoseStack().m_85850_().m_252922_(), core);
			for (AbstractClientPlayer p : actors)
				if (p != mc.m_91288_() || !mc.f_91066_.m_92176_().m_90612_()) body(out, p, partial, camera);
			for (Hands h : HANDS.values())
				if (mc.f_91073_.m_6815_(h.owner) instanceof Player p && eligible(p)) {
					boolean first = p == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_();
					// First-person records draw only for the local player while that camera option
					// holds, third-person records only otherwise, so a player never shows both
					// sets.
					if (h.view == first) drawHands(out, h, camera);
				}
			BUFFERS.m_109912_(t);
		}
	}

	private static boolean eligible(Player p) {
		return !p.m_20145_() && AuraCombatClient.visual(p);
	}

	/**
	 * Rotates the horizontal offset (x, z) by yaw about the vertical axis and adds it to base;
	 * with yaw = π/2, (1, y, 0) becomes (0, y, 1).
	 */
	private static Vec3 local(Vec3 base, double yaw, double x, double y, double z) {
		return base.m_82520_(x * Math.cos(yaw) - z * Math.sin(yaw), y, x * Math.sin(yaw) + z * Math.cos(yaw));
	}

	private static void body(Ink out, Player p, float partial, Vec3 camera) {
		float amount = AuraCombatClient.auraAmount(p, partial), age = AuraCombatClient.auraAge(p, partial);
		if (amount <= 0.001F) return;
		// Positions are camera-relative here, unlike stored hands, which carry absolute
		// coordinates.
		Vec3 base = p.m_20318_(partial).m_82546_(camera);
		// h scales heights to the player's height; a height of 1.8 gives h = 1.
		double yaw = Math.toRadians(Mth.m_14189_(partial, p.f_20884_, p.f_20883_)), h = p.m_20206_() / 1.8;
		float opening = AuraActiveGeometry.opening(age), ambient = AuraActiveGeometry.ambientStrength(AuraCombatClient.effectAge(p, partial));
		for (int strand = 0; strand < 6; strand++) {
			float phase = AuraActiveGeometry.phase(age, strand);
			// strand / 2 is integer division, giving 0, 0, 1, 1, 2, 2, so strands come in pairs;
			// odd strands add π to sit opposite their pair, e.g. strand 3 lands at 0.32π + π +
			// 0.18.
			double angle = strand / 2 * Math.PI * 0.32 + (strand % 2 == 0 ? 0.18 : Math.PI + 0.18);
			for (int i = 0; i < 14; i++) {
				float u = i / 14.0F, v = (i+1) / 14.0F;
				Vec3 a = streamPoint(base, yaw, angle, phase, u, h, age, strand), b = streamPoint(base, yaw, angle, phase, v, h, age, strand);
				// fa and fb fade each segment end separately, so strength varies smoothly along
				// the 14 segments.
				float power = amount * (1 + 0.45F * opening) * ambient, fa = AuraActiveGeometry.stream(phase,u) * AuraActiveGeometry.heightFade(AuraActiveGeometry.tipHeight(phase,u,strand)) * power,
						fb = AuraActiveGeometry.stream(phase,v) * AuraActiveGeometry.heightFade(AuraActiveGeometry.tipHeight(phase,v,strand)) * power;
				double ba = angle + AuraActiveGeometry.bend(age,phase,u,strand), bb = angle + AuraActiveGeometry.bend(age,phase,v,strand);
				// Width points along the bent radial direction, so each stream spreads outward
				// from the body.
				Vec3 wa = local(Vec3.f_82478_, yaw, Math.cos(ba), 0, Math.sin(ba)).m_82490_(AuraActiveGeometry.width(phase,u,strand)),
						wb = local(Vec3.f_82478_, yaw, Math.cos(bb), 0, Math.sin(bb)).m_82490_(AuraActiveGeometry.width(phase,v,strand));
				int color = AuraActiveGeometry.color(age / 240F + strand * 0.13F + u * 0.09F);
				bodyFlow(out, a, b, wa, wb, fa, fb, color);
			}
		}
		if (opening > 0) {
			// The ring is raised by 0.045 to sit just above the ground.
			if (p.m_20096_() && !p.m_20069_() && !p.m_21255_()) ring(out, base.m_82520_(0, .045, 0), age, amount * opening);
			for (int i = 0; i < 6; i++) {
				// With smooth at 1 the six ribbons sit at radius 0.82 and height 1.27h, up from
				// 0.45 and 0.72h.
				double a = i * Math.PI / 3 + 0.23, r = 0.45 + 0.37 * AuraActiveGeometry.smooth((age-2)/10), hIndex = (.72 + .55 * AuraActiveGeometry.smooth((age-2)/10)) * h;
				Vec3 c = local(base, yaw, Math.cos(a) * r, hIndex, Math.sin(a) * r * 0.7);
				// Bottom alpha 0 and top alpha amount * opening make each vertical ribbon fade in
				// upward.
				ribbon(out, c.m_82520_(0, -0.09, 0), c.m_82520_(0, 0.15, 0), local(Vec3.f_82478_, yaw, -Math.sin(a), 0, Math.cos(a)), 0.045, 0,
						amount * opening, AuraActiveGeometry.color(age / 240F + i / 6F), 160);
			}
		}
		// Counted only in the outer pass, so each body counts once per pass pair.
		if (QA && !out.core) {
			bodies++;
			if (opening > 0.1) openings++;
			if (!AuraCombatClient.active(p)) leaving++;
		}
	}

	private static Vec3 streamPoint(Vec3 base, double yaw, double angle, float phase, float u, double height, float age, int strand) {
		// Radius bulges from 0.49 to 0.61 at y = 0.95, where sin peaks; the 0.025 wobble vanishes
		// at u = 0 and 1, and z is squashed by 0.72 into an ellipse.
		double a = angle + AuraActiveGeometry.bend(age, phase, u, strand), y = AuraActiveGeometry.tipHeight(phase, u, strand),
				r = .49 + .12 * Math.sin(MathCompat.clamp(y / 1.9, 0, 1) * Math.PI) + .025 * Math.sin(u * 4.5 + phase * 2 + strand) * Math.sin(Math.PI * u);
		return local(base, yaw, Math.cos(a) * r, y * height, Math.sin(a) * r * .72);
	}

	private static void ring(Ink out, Vec3 base, float age, float strength) {
		double r = AuraActiveGeometry.ringRadius(age);
		for (int i = 0; i < 64; i++) {
			// 64 steps of π/32 close a full circle.
			double a = i * Math.PI / 32, b = (i + 1) * Math.PI / 32;
			Vec3 x = base.m_82520_(Math.cos(a) * r, 0, Math.sin(a) * r), y = base.m_82520_(Math.cos(b) * r, 0, Math.sin(b) * r),
					radial = new Vec3(Math.cos((a + b) * .5), 0, Math.sin((a + b) * .5));
			// taper runs from 0.3 to 1.0, giving the ring brighter and dimmer arcs that shift with
			// age.
			float taper = .65F + .35F * (float) Math.sin(a * 3 + age * .1);
			ribbon(out, x, y, radial, .045, strength * taper, strength * taper, AuraActiveGeometry.color(i / 64F + age / 240F), 145);
		}
	}

	private static void drawHands(Ink out, Hands h, Vec3 camera) {
		float pulse = AuraActiveGeometry.pulse(h.attack), focus = AuraActiveGeometry.attackFocus(h.attack);
		var arms = new Arm[]{h.right, h.left};
		for (int index = 0; index < arms.length; index++) {
			// Variant 1 makes the left arm (index 1) act; any other variant makes the right act.
			Arm arm = arms[index]; boolean acting = (h.variant == 1) == (index == 1);
			float visible = h.view ? AuraMotion.handLift(h.attack, h.variant, index == 1) : 1;
			if (visible <= 0) continue;
			// At focus 1 the acting arm gets 1.3 times amount * visible and the other 0.49.
			float energy = h.amount * visible * (0.65F + (acting ? 0.65F * focus : -0.16F * focus));
			for (int j = 0; j < 2; j++) for (int k = 0; k < 8; k++) {
				float u = k / 8F, v = (k + 1) / 8F;
				Vec3 a = cuffPoint(arm.cuff, j, u, h.age).m_82546_(camera), b = cuffPoint(arm.cuff, j, v, h.age).m_82546_(camera);
				// sin(π·u) is zero at both cuff ends, so each strand tapers out at its tips.
				float fa = (float)Math.sin(Math.PI*u) * energy, fb = (float)Math.sin(Math.PI*v) * energy;
				Vec3 wa = arm.cuff.side.m_82490_(.021 * Math.sin(Math.PI*u)),
						wb = arm.cuff.side.m_82490_(.021 * Math.sin(Math.PI*v));
				flow(out, a,b,wa,wb,fa,fb, AuraActiveGeometry.color(h.age/240F + index * 0.18F + j * 0.14F), h.view ? 92 : 140);
			}
			// Attack pulses run only on third-person records and only on the acting arm.
			if (!h.view && acting && pulse > .001) {
				float t = AuraActiveGeometry.pulsePosition (h.attack);
				for (int i = 0; i < 10; i++) {
					float u = i / 10F, v = (i + 1) / 10F;
					Vec3 a = pulsePoint(arm, t, u).m_82546_(camera), b = pulsePoint (arm, t, v).m_82546_(camera);
					float fa = (float)Math.sin(Math.PI * u) * pulse * h.amount, fb = (float)Math.sin(Math.PI * v) * pulse * h.amount;
					ribbon(out, a, b, arm.side, .042, fa, fb, AuraActiveGeometry.color(h.age / 240F + .12F), 180);
				}
			}
		}
		if (QA && !out.core) {
			if (h.view) firstHands++;
			else thirdHands++;
			if (pulse > 0.1) pulses++;
		}
	}

	private static Vec3 cuffPoint(Cuff c, int strand, float u, float age) {
		// Strand 0 sits on the negative side axis and strand 1 on the positive, each 0.16 plus a
		// small wobble.
		double side = (strand == 0 ? -1 : 1) * (.16 + .004 * Math.sin(u * 3.5 + age * .045 + strand));
		return c.point.m_82549_(c.side.m_82490_(side)).m_82549_(c.up.m_82490_(-.1 + .2 * u)).m_82549_(c.forward.m_82490_(.003 + .009 * AuraActiveGeometry.smooth(u)));
	}

	private static Vec3 pulsePoint(Arm a, float progress, float u) {
		// Each segment covers 0.38 of the shoulder-to-palm path centred on progress, clamped so it
		// stops at either end.
		double t = MathCompat.clamp(progress + (u - .5) * .38, 0, 1);
		// Bows outward along forward by up to 0.15 mid-arm, with no offset at shoulder or palm.
		return a.shoulder.m_165921_(a.palm, t).m_82549_(a.forward.m_82490_(.15 * Math.sin(Math.PI * t)));
	}

	/**
	 * Seven stops give six bands whose alpha rises from 0 at the edges to 0.65 at the centre line.
	 */
	private static final double[] FLOW_WIDTH = {-1, -0.60, -0.24, 0, 0.24, 0.60, 1};
	private static final float[] FLOW_ALPHA = {0, 0.14F, 0.50F, 0.65F, 0.50F, 0.14F, 0};

	private static void bodyFlow(Ink out, Vec3 a, Vec3 b, Vec3 wa, Vec3 wb, float fa, float fb, int color) {
		if (fa < .001 && fb < .001) return;
		// The core pass draws one strip at 0.035 of the width, blended 18% toward white.
		if (out.core) {
			wa = wa.m_82490_(.035); wb = wb.m_82490_(.035);
			quad(out,a.m_82546_(wa),b.m_82546_(wb),b.m_82549_(wb),a.m_82549_(wa),AuraActiveGeometry.blend(color, 0xffffff, .18F), (int)(115*fa), (int)(115*fb), (int)(115*fb), (int)(115*fa));
			return;
		}
		for (int i = 1; i < FLOW_WIDTH.length; i++) {
			double x = FLOW_WIDTH[i - 1] * 1.35, y = FLOW_WIDTH[i] * 1.35;
			Vec3 x0 = wa.m_82490_(x), x1 = wb.m_82490_(x), y0 = wa.m_82490_(y), y1 = wb.m_82490_(y);
			// For the band from 0 to 0.24 the inner edge gets 98 × 0.65 ≈ 63 and the outer 98 ×
			// 0.50 = 49, before fa and fb.
			float l = 98 * FLOW_ALPHA[i - 1], r = 98 * FLOW_ALPHA[i];
			quad(out, a.m_82549_(x0), b.m_82549_(x1), b.m_82549_(y1), a.m_82549_(y0), color, (int)(l * fa), (int)(l * fb), (int)(r * fb), (int)(r * fa));
		}
	}

	private static void flow(Ink out, Vec3 a, Vec3 b, Vec3 wa, Vec3 wb, float fa, float fb, int color, int alpha) {
		if (fa < .001 && fb < .001) return;
		if (out.core) {
			wa = wa.m_82490_(.065); wb = wb.m_82490_(.065);
			quad(out, a.m_82546_(wa), b.m_82546_(wb), b.m_82549_(wb), a.m_82549_(wa), AuraActiveGeometry.blend(color, 0xffffff, .45F),
					(int)(alpha * 1.5 * fa), (int)(alpha * 1.5 * fb), (int)(alpha * 1.5 * fb), (int)(alpha * 1.5 * fa));
			return;
		}
		// Two halves with zero alpha at their outer edges fade from the centre line.
		quad(out, a.m_82546_(wa), b.m_82546_(wb), b, a, color, 0, 0, (int)(alpha*fb), (int)(alpha*fa));
		quad(out, a, b, b.m_82549_(wb), a.m_82549_(wa), color, (int)(alpha*fa), (int)(alpha*fb), 0, 0);
	}

	private static void ribbon(Ink out, Vec3 a, Vec3 b, Vec3 side, double width, float fa, float fb, int color, int alpha) {
		if (fa < .001 && fb < .001) return;
		if (out.core) {
			Vec3 w = side.m_82490_(width * .1);
			// Core alpha is 1.5 times the outer alpha, and the strip is a tenth of the width.
			quad(out, a.m_82546_(w), b.m_82546_(w), b.m_82549_(w), a.m_82549_(w), AuraActiveGeometry.blend(color, 0xffffff, .65F), (int)(alpha * 1.5 * fa), (int)(alpha * 1.5 * fb), (int)(alpha * 1.5 * fb), (int)(alpha * 1.5 * fa));
			return;
		}
		Vec3 w = side.m_82490_(width);
		// Two halves fade from the centre line out to transparent edges.
		quad(out, a.m_82546_(w), b.m_82546_(w), b, a, color, 0, 0, (int)(alpha*fb), (int)(alpha*fa));
		quad(out, a, b, b.m_82549_(w), a.m_82549_(w), color, (int)(alpha*fa), (int)(alpha*fb), 0, 0);
	}

	private static void quad(Ink out, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb, int aa, int ab, int ac, int ad) {
		Vec3[] v = {a,b,c,d}; int[] alpha = {aa,ab,ac,ad};
		for (int i = 0; i < 4; i++)
			RenderCompat.effectVertex(out.vertices, out.matrix, v[i], rgb, alpha[i], out.core);
	}

	/**
	 * Enabled only by the system property aegis.aura.active-qa; the counters below then just grow
	 * across frames.
	 */
	private static final boolean QA = Boolean.getBoolean("aegis.aura.active-qa");
	private static int bodies, firstHands, thirdHands, openings, pulses, leaving, deferred;

	/**
	 * frameHands reports how many hand records the current frame holds.
	 */
	static String qa() {
		return "bodies=" + bodies + " firstHands=" + firstHands + " thirdHands=" + thirdHands + " openings=" + openings + " pulses=" + pulses + " leaving=" + leaving + " deferred=" + deferred + " frameHands=" + HANDS.size();
	}
}
