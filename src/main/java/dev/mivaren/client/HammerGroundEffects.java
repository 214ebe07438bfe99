/*
 * Client-side visuals for hammer ground strikes. accept turns each incoming surface packet into an
 * Event with its rocks, sprite, tint and light worked out up front, and sprays block particles
 * once. Events live in a shared list capped at 96. A 512-entry seen set drops repeated packets,
 * and check clears both whenever the client level object changes. tick drops events older than 16
 * ticks and, for ridge events, emits edge dust under a per-tick budget of 48, while render draws
 * rocks at AFTER_ENTITIES and trace strips at AFTER_PARTICLES, all placed relative to the camera.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.backport.CollectionsCompat;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.mechanic.HammerRubbleLayout;
import dev.mivaren.network.HammerSurfacePayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class HammerGroundEffects {
	/**
	 * Deduplication key: two packets with the same action and index count as one strike.
	 */
	private record Key(long action, int index) {}

	/**
	 * A ridge rock has ridge and mesh set and flight null, while a flying chip has a 17-point
	 * flight and null ridge and mesh; drawRock tells them apart by flight being null.
	 */
	private record Rock(Vec3 base, Vec3 size, float yaw, float tilt, HammerRubbleLayout.Piece ridge, HammerBlockFragments.Mesh mesh, BlockState material, Vec3[] flight) {}

	/**
	 * Mutable per-event counters; lastAge lets tick handle each whole age at most once.
	 */
	private static final class Emission { int lastAge; int emitted; }

	/**
	 * start is the level time read when the packet was accepted, and every age is measured from
	 * it.
	 */
	private record Event(HammerSurfacePayload packet, double start, TextureAtlasSprite sprite, int tint, int light, List<Rock> rocks, Emission emission) {}

	private static final List<Event> EVENTS = new ArrayList<>();
	/**
	 * Insertion order lets removeFirst evict the oldest key once the set passes 512.
	 */
	private static final LinkedHashSet<Key> SEEN = new LinkedHashSet<>();
	/**
	 * Last level seen by check, compared only by identity.
	 */
	private static Object level;
	private static final RenderType ROCKS = RenderType.m_110458_(TextureAtlas.f_118259_);

	/**
	 * Runs first in accept, tick and render, so effects from one level never carry into the next;
	 * a change to or from null also clears.
	 */
	private static void check() {
		ClientLevel current = Minecraft.m_91087_().f_91073_;
		if (current != level) {
			level = current;
			EVENTS.clear();
			SEEN.clear();
		}
	}

	public static void accept(HammerSurfacePayload p) {
		check();
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null) return;
		// Rejects invalid packets, other dimensions, points whose player measure exceeds 2304 (48
		// squared) and points failing the m_46805_ check.
		if (!p.valid() || !mc.f_91073_.m_46472_().m_135782_().equals(p.dimension())
			|| mc.f_91074_.m_20238_(p.point()) > 2304.0 || !mc.f_91073_.m_46805_(BlockPos.m_274446_(p.point()))) return;
		Key key = new Key(p.action(), p.index());
		// add returns false for a repeated key, so a duplicate packet spawns nothing.
		if (!SEEN.add(key)) return;
		while (SEEN.size() > 512) CollectionsCompat.removeFirst(SEEN);
		BlockState state = Block.m_49803_(p.state());
		// The key is already recorded here, so a rejected state still blocks later copies of the
		// packet.
		if (state.m_60795_()) return;
		// Nudged 0.02 against the normal so the lookup lands in the struck block, not the cell in
		// front of the face.
		BlockPos pos = BlockPos.m_274446_(p.point().m_82546_(p.normal().m_82490_(0.02)));
		TextureAtlasSprite sprite = mc.m_91289_().m_110907_().m_110882_(state);
		int tint = mc.m_91298_().m_92577_(state, mc.f_91073_, pos, 0);
		// A lookup result of -1 is treated as white, meaning no tint.
		if (tint == -1) tint = 0xFFFFFF;
		// Light is sampled 0.15 out along the normal, in the cell in front of the face.
		int light = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274446_(p.point().m_82549_(p.normal().m_82490_(0.15))));
		long seed = HammerRubbleLayout.seed(p.action(), p.index());
		ArrayList<Rock> rocks = new ArrayList<>();
		boolean ridge = p.kind() == 1;
		// side is the direction turned 90 degrees about the vertical, e.g. direction (1,0,0) gives
		// side (0,0,-1).
		Vec3 side = new Vec3(p.direction().f_82481_, 0, -p.direction().f_82479_);
		// atan2(x, z) gives 0 for direction +z and pi/2 for +x.
		double yaw = Math.atan2(p.direction().f_82479_, p.direction().f_82481_);
		if (ridge) {
			// One captured mesh per source block, shared by every rock resting on it.
			HashMap<BlockPos, HammerBlockFragments.Mesh> meshes = new HashMap<>();
			List<HammerRubbleLayout.Piece> pieces = HammerRubbleLayout.cluster(seed);
			for (HammerRubbleLayout.Placed placement : p.rubble()) {
				// Placements naming a part the seeded cluster lacks are skipped.
				if (placement.part() >= pieces.size()) continue;
				Vec3 base = placement.base();
				HammerRubbleLayout.Piece piece = HammerRubbleLayout.scaled(pieces.get(placement.part()), placement.scale());
				// Block just under the rock base; if it tests m_60795_, the struck state stands in
				// for both mesh and material.
				BlockPos source = BlockPos.m_274446_(base.m_82520_(0, -0.02, 0));
				HammerBlockFragments.Mesh mesh = meshes.computeIfAbsent(source, s -> {
					BlockState local = mc.f_91073_.m_8055_(s);
					return HammerBlockFragments.capture(local.m_60795_() ? state : local, s);
				});
				BlockState material = mc.f_91073_.m_8055_(source);
				rocks.add(new Rock(base, piece.size(), (float) yaw, 0, piece, mesh, material.m_60795_() ? state : material, null));
			}
		} else {
			Vec3 normal = p.normal();
			// Picks an axis not parallel to the normal: side when |y| exceeds 0.8, else world up;
			// the cross product then completes the tangent plane.
			Vec3 axis = Math.abs(normal.f_82480_) > 0.8 ? side : new Vec3(0, 1, 0);
			Vec3 other = normal.m_82537_(axis).m_82541_();
			// Seven chips spaced 2π/7 apart around the hit, with u and v taken from the packet
			// seed.
			for (int i = 0; i < 7; i++) {
				double u = HammerGroundMotion.unit(seed + i * 127);
				double v = HammerGroundMotion.unit(seed + i * 239 + 11);
				double angle = i * Math.PI * 2 / 7;
				Vec3 tangent = axis.m_82490_(Math.cos(angle)).m_82549_(other.m_82490_(Math.sin(angle)));
				Vec3 base = p.point().m_82549_(normal.m_82490_(0.06)).m_82549_(tangent.m_82490_(0.09));
				// Per-tick launch velocity; with u = v = 0.5 it is 0.095 along the tangent plus
				// 0.2 along the normal.
				Vec3 speed = tangent.m_82490_(0.07 + v * 0.05).m_82549_(normal.m_82490_(0.15 + u * 0.1));
				double size = 0.10 + u * 0.10;
				rocks.add(new Rock(base, new Vec3(size, size * (0.6 + v * 0.5), size * 0.85), (float) (yaw + angle), (float) (u * 0.4), null, null, state, flight(base, speed)));
			}
		}
		// The oldest event is dropped before adding, keeping at most 96.
		if (EVENTS.size() >= 96) CollectionsCompat.removeFirst(EVENTS);
		EVENTS.add(new Event(p, mc.f_91073_.m_46467_(), sprite, tint, light, List.copyOf(rocks), new Emission()));
		int count = ridge ? 3 : 9;
		for (int i = 0; i < count; i++) {
			double u = HammerGroundMotion.unit(seed + i * 139);
			double v = HammerGroundMotion.unit(seed + i * 73 + 9);
			// Steps of 2.4 radians scatter the puffs around the vertical instead of lining them
			// up.
			double a = i * 2.4;
			Vec3 velocity = new Vec3(Math.sin(a) * (0.035 + u * 0.035), 0.045 + v * 0.045, Math.cos(a) * (0.035 + u * 0.035)).m_82549_(p.normal().m_82490_(0.025));
			Vec3 origin = p.point().m_82549_(p.normal().m_82490_(0.055));
			mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, state), origin.f_82479_, origin.f_82480_, origin.f_82481_, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
		}
	}

	/**
	 * Precomputes 17 positions, one per tick from 0 to 16, with drop 0.022·i². For example, launch
	 * y-speed 0.2 gives 0.178 after one tick. Once a segment hits a collider or leaves the
	 * m_46805_ region, the chip stops and the remaining entries repeat the last point.
	 */
	private static Vec3[] flight(Vec3 base, Vec3 speed) {
		Minecraft mc = Minecraft.m_91087_();
		Vec3[] path = new Vec3[17];
		path[0] = base;
		boolean landed = false;
		for (int i = 1; i < path.length; i++) {
			Vec3 next = base.m_82549_(speed.m_82490_(i)).m_82520_(0, -0.022 * i * i, 0);
			if (landed) path[i] = path[i - 1];
			else if (!mc.f_91073_.m_46805_(BlockPos.m_274446_(next))) { landed = true; path[i] = path[i - 1]; }
			else {
				BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(path[i - 1], next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
				// The landing point is pushed 0.07 off the hit face so the chip rests on the
				// surface, not inside it.
				if (hit.m_6662_() == HitResult.Type.BLOCK) { next = hit.m_82450_().m_82549_(Vec3.m_82528_(hit.m_82434_().m_122436_()).m_82490_(0.07)); landed = true; }
				path[i] = next;
			}
		}
		return path;
	}

	/**
	 * Skips while m_91104_ is true. Ridge events emit dust from rock edges at ages 1 to 4, two
	 * particles per rock per age, at most 48 per call across all events.
	 */
	@SubscribeEvent public static void tick(ClientTickEvent.Post e) {
		check();
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.m_91104_()) return;
		// Expiry at 16 ticks matches LIFE, which render uses as its cutoff too.
		EVENTS.removeIf(stale -> mc.f_91073_.m_46467_() - stale.start > 16);
		int budget = 48;
		for (Event event : EVENTS) {
			int age = (int) (mc.f_91073_.m_46467_() - event.start);
			// lastAge starts at 0, so age 0 is never handled and each later age only once.
			if (age <= event.emission.lastAge) continue;
			event.emission.lastAge = age;
			// lastAge is updated before this filter, so non-ridge events also consume their ages.
			if (event.packet.kind() != 1 || age < 1 || age > 4) continue;
			for (Rock rock : event.rocks) {
				// budget < 2 because each rock may emit two particles; rocks with zero lean emit
				// nothing.
				if (budget < 2 || rock.ridge == null || rock.ridge.lean().m_82556_() == 0) continue;
				float phase = HammerRubbleLayout.age(age, rock.ridge.delay());
				if (phase <= 0 || phase >= 2.8F) continue;
				float rise = HammerGroundMotion.rise(phase);
				Vec3 center = rock.base.m_82549_(HammerRubbleLayout.center(rock.ridge, rise, rock.yaw));
				Quaternionf rotation = HammerRubbleLayout.rotation(rock.ridge, rise, rock.yaw);
				// The sign of the piece's x offset picks which side of the strike line counts as
				// outward.
				double sign = Math.signum(rock.ridge.offset().f_82479_);
				Vec3 outward = new Vec3(Math.cos(rock.yaw) * sign, 0, -Math.sin(rock.yaw) * sign);
				// The conjugate of the rock rotation takes the world outward direction into
				// rock-local axes.
				Vec3 local = HammerMotion.rotate(new Quaternionf(rotation).conjugate(), outward);
				for (int i = 0; i < 2; i++) {
					double u = HammerGroundMotion.unit(event.packet.action() * 197L + event.packet.index() * 97L + age * 31 + i * 17 + (sign > 0 ? 41 : 0));
					// Chooses the local x or z face most aligned with outward, 0.025 past its
					// half-size, with the two particles at -0.28 and +0.28 across it and height
					// set by u.
					Vec3 edge = Math.abs(local.f_82479_) > Math.abs(local.f_82481_)
						? new Vec3(Math.signum(local.f_82479_) * (rock.size.f_82479_ / 2 + 0.025), rock.size.f_82480_ * (u * 0.45 - 0.15), (i == 0 ? -0.28 : 0.28) * rock.size.f_82481_)
						: new Vec3((i == 0 ? -0.28 : 0.28) * rock.size.f_82479_, rock.size.f_82480_ * (u * 0.45 - 0.15), Math.signum(local.f_82481_) * (rock.size.f_82481_ / 2 + 0.025));
					Vec3 at = center.m_82549_(HammerMotion.rotate(rotation, edge));
					// Skips points less than 0.035 above the base or where the m_83281_ test on
					// the block shape there fails.
					if (at.f_82480_ < rock.base.f_82480_ + 0.035 || !mc.f_91073_.m_8055_(BlockPos.m_274446_(at)).m_60812_(mc.f_91073_, BlockPos.m_274446_(at)).m_83281_()) continue;
					Vec3 velocity = outward.m_82490_(0.045 + u * 0.055).m_82520_(0, 0.065 + u * 0.075, 0);
					mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, rock.material), at.f_82479_, at.f_82480_, at.f_82481_, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
					// The budget only drops for particles actually spawned.
					budget--;
					event.emission.emitted++;
				}
			}
		}
	}

	/**
	 * Only two stages are handled. Geometry is built as camera-relative offsets, and every layer
	 * used is flushed with m_109912_ once all events are drawn.
	 */
	@SubscribeEvent public static void render(RenderLevelStageEvent e) {
		if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES && e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
		check();
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || EVENTS.isEmpty()) return;
		// The partial tick makes ages fractional, so motion is smooth between ticks.
		double time = mc.f_91073_.m_46467_() + (double) e.getPartialTick();
		MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
		Vec3 camera = e.getCamera().m_90583_();
		PoseStack ps = e.getPoseStack();
		boolean solid = e.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES;
		RenderType type = solid ? ROCKS : BerserkerEffectType.WORLD;
		HashSet<RenderType> used = new HashSet<>();
		for (Event event : EVENTS) {
			float age = (float) (time - event.start);
			// Skips events outside 0 to LIFE or whose point measures beyond 2304 from the camera.
			if (age < 0 || age >= HammerGroundMotion.LIFE || event.packet.point().m_82557_(camera) > 2304) continue;
			if (solid) for (Rock rock : event.rocks) drawRock(buffers, used, ps, rock, event, age, camera);
			else {
				trace(buffers.m_6299_(type), ps, event, age, camera);
				used.add(type);
			}
		}
		for (RenderType layer : used) buffers.m_109912_(layer);
	}

	/**
	 * Positions a rock for a fractional age and draws it: ridge rocks follow HammerRubbleLayout's
	 * rise curve and draw their captured mesh; chips follow their flight path, tumble and shrink,
	 * drawn as textured boxes.
	 */
	private static void drawRock(MultiBufferSource buffers, Set<RenderType> used, PoseStack ps, Rock r, Event event, float age, Vec3 camera) {
		boolean ridge = r.flight == null;
		float rise = HammerGroundMotion.rise(ridge ? HammerRubbleLayout.age(age, r.ridge.delay()) : age);
		// fade is 1 until age 11 and eases to 0 by age 16; only chips shrink with it.
		float fade = 1 - HammerGroundMotion.smooth((age - 11) / 5);
		Vec3 at;
		if (ridge) at = r.base.m_82549_(HammerRubbleLayout.center(r.ridge, rise, r.yaw));
		else {
			// Capped at 15 so tick + 1 stays inside the 17-entry path; e.g. age 7.4 lies 40% of
			// the way from flight[7] to flight[8].
			int tick = Math.min(15, (int) age);
			at = r.flight[tick].m_165921_(r.flight[tick + 1], age - tick);
		}
		ps.m_85836_();
		ps.m_85837_(at.f_82479_ - camera.f_82479_, at.f_82480_ - camera.f_82480_, at.f_82481_ - camera.f_82481_);
		Vec3 size = r.size.m_82490_(ridge ? 1 : fade);
		if (ridge) {
			ps.m_252781_(HammerRubbleLayout.rotation(r.ridge, rise, r.yaw));
			ps.m_85841_((float) size.f_82479_, (float) size.f_82480_, (float) size.f_82481_);
			// After scaling, a mesh spanning 0 to 1 is shifted to sit centred on the rock.
			ps.m_85837_(-0.5, -0.5, -0.5);
			r.mesh.draw(ps, buffers, event.light, used);
		} else {
			// Chips tumble 0.045 radians per tick about the local x axis on top of their initial
			// tilt.
			ps.m_252781_(new Quaternionf().rotationY(r.yaw).rotateX(r.tilt + age * 0.045F));
			used.add(ROCKS);
			cuboid(buffers.m_6299_(ROCKS), ps, size, event.sprite, event.tint, event.light);
		}
		ps.m_85849_();
	}

	/**
	 * Box centred on the pose origin with fixed face shading: top 1, bottom 0.52, x faces 0.78, z
	 * faces 0.88.
	 */
	private static void cuboid(VertexConsumer out, PoseStack ps, Vec3 size, TextureAtlasSprite sprite, int tint, int light) {
		double x = size.f_82479_ / 2, y = size.f_82480_ / 2, z = size.f_82481_ / 2;
		face(out, ps, sprite, tint, light, new Vec3(0, 1, 0), 1, new Vec3(-x, y, -z), new Vec3(-x, y, z), new Vec3(x, y, z), new Vec3(x, y, -z));
		face(out, ps, sprite, tint, light, new Vec3(0, -1, 0), 0.52F, new Vec3(-x, -y, z), new Vec3(-x, -y, -z), new Vec3(x, -y, -z), new Vec3(x, -y, z));
		face(out, ps, sprite, tint, light, new Vec3(1, 0, 0), 0.78F, new Vec3(x, -y, z), new Vec3(x, -y, -z), new Vec3(x, y, -z), new Vec3(x, y, z));
		face(out, ps, sprite, tint, light, new Vec3(-1, 0, 0), 0.78F, new Vec3(-x, -y, -z), new Vec3(-x, -y, z), new Vec3(-x, y, z), new Vec3(-x, y, -z));
		face(out, ps, sprite, tint, light, new Vec3(0, 0, 1), 0.88F, new Vec3(-x, -y, z), new Vec3(x, -y, z), new Vec3(x, y, z), new Vec3(-x, y, z));
		face(out, ps, sprite, tint, light, new Vec3(0, 0, -1), 0.88F, new Vec3(x, -y, -z), new Vec3(-x, -y, -z), new Vec3(-x, y, -z), new Vec3(x, y, -z));
	}

	/**
	 * Corners 0 and 3 share one u edge and 1 and 2 the other; 0 and 1 share one v edge and 2 and 3
	 * the other. Colour channels scale by shade, e.g. 255 at 0.78 becomes 198.
	 */
	private static void face(VertexConsumer out, PoseStack ps, TextureAtlasSprite s, int color, int light, Vec3 normal, float shade, Vec3... corners) {
		// The normal goes through the pose's normal matrix so lighting follows the rotation.
		Vector3f n = ps.m_85850_().m_252943_().transform(new Vector3f((float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_));
		for (int i = 0; i < 4; i++) {
			Vec3 p = corners[i];
			float u = i == 0 || i == 3 ? s.m_118409_() : s.m_118410_(), v = i < 2 ? s.m_118412_() : s.m_118411_();
			out.m_252986_(ps.m_85850_().m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
				.m_6122_((int) ((color >> 16 & 255) * shade), (int) ((color >> 8 & 255) * shade), (int) ((color & 255) * shade), 255)
				.m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_5601_(n.x, n.y, n.z).m_5752_();
		}
	}

	/**
	 * Only for faces with normal y of at least 0.9. Three strips 0.15 apart start 0.16 behind the
	 * point, 0.018 up; the middle one is 0.30 long, the outer ones 0.18, and half-width 0.014 and
	 * alpha 72 both scale with power.
	 */
	private static void trace(VertexConsumer out, PoseStack ps, Event event, float age, Vec3 camera) {
		HammerSurfacePayload p = event.packet;
		if (p.normal().f_82480_ < 0.9) return;
		float power = HammerGroundMotion.trace(age);
		if (power <= 0) return;
		Vec3 base = p.point().m_82520_(0, 0.018, 0).m_82546_(camera);
		Vec3 dir = p.direction(), side = new Vec3(dir.f_82481_, 0, -dir.f_82479_);
		for (int i = -1; i <= 1; i++) {
			Vec3 a = base.m_82549_(side.m_82490_(i * 0.15)).m_82549_(dir.m_82490_(-0.16)), b = a.m_82549_(dir.m_82490_(0.18 + (i == 0 ? 0.12 : 0)));
			Vec3 width = side.m_82490_(0.014 * power);
			for (Vec3 point : new Vec3[] { a.m_82546_(width), b.m_82546_(width), b.m_82549_(width), a.m_82549_(width) })
				out.m_252986_(ps.m_85850_().m_252922_(), (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_).m_6122_(94, 166, 153, (int) (72 * power)).m_5752_();
		}
	}

	private HammerGroundEffects() {}
}
