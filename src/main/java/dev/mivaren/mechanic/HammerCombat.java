/*
 * Runs server-side hit detection for one hammer swing, whose state lives in a Swing. tick is
 * called with rising ages; it blocks the swing on a skipped tick, a large move or death, sends the
 * windup cue once, and sweeps sampled head poses over the ticks elapsed, testing nearby living
 * entities. Ridge swings stop sweeping at their first floor contact, start a HammerRidgePath front
 * at END, advance it on later ticks, and also damage entities struck by rising rubble. A target is
 * tried at most once per swing, and hits after the first successful one are scaled by a secondary
 * factor.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.config.HammerConfig;
import dev.mivaren.network.HammerFeedbackPayload;
import dev.mivaren.network.HammerSurfacePayload;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Server-side hit detection for hammer swings and ridge strikes. */
public final class HammerCombat {
	/**
	 * Plain swings test contact from this age to END; ridge swings start at 10 instead.
	 */
	public static final int START = 8;
	public static final int END = 13;
	/**
	 * A sweep spanning one full tick checks 97 poses, because the loop runs i = 0 through 96
	 * inclusive.
	 */
	public static final int SUBSTEPS = 96;
	public static final double CROSS_CUT_REACH = 3.0D;
	public static final double CROSS_CUT_HALF_WIDTH = 0.45D;

	/** State of one swing; each target is attempted at most once. */
	public static final class Swing {
		/**
		 * Filled by damage before the hurt call, so a target whose hurt fails is not tried again.
		 */
		private final Set<UUID> attempted = new HashSet<>();
		private final boolean ridge;
		private final int variant;
		private final HammerFeedback feedback;
		private final HammerSurfaceEffects effects;
		private Vec3 previousFeet;
		/**
		 * Set after the first successful hurt; later hits in this swing use the secondary
		 * multiplier.
		 */
		private boolean primary;
		/**
		 * Once set, tick returns at once for the rest of the swing.
		 */
		private boolean blocked;
		private boolean contactProcessed;
		/**
		 * Starts at 0, so tick ignores ages of 0 or less.
		 */
		private int lastAge;
		private HammerRidgePath.Front front;
		/**
		 * Only the first head sample that touches the floor is kept, together with the yaw it was
		 * taken at.
		 */
		private HammerStrikeGeometry.Head landedHead;
		private float landedYaw;

		public Swing(Vec3 feet) { this(feet, false); }

		public Swing(Vec3 feet, boolean ridge) { this(feet, ridge, 0); }

		public Swing(Vec3 feet, boolean ridge, int serial) { this(feet, ridge, serial, 1); }

		public Swing(Vec3 feet, boolean ridge, int serial, int variant) {
			previousFeet = feet;
			this.ridge = ridge;
			this.variant = variant;
			feedback = new HammerFeedback(ridge, serial);
			effects = new HammerSurfaceEffects(feedback);
		}

		/** Current ridge front, or null before ridge contact. */
		public HammerRidgePath.Front front() { return front; }

		/** Surface visual events of this swing. */
		public List<HammerSurfacePayload> visualEvents() { return effects.events(); }

		public List<HammerFeedbackPayload> feedbackEvents() { return feedback.events(); }
	}

	private HammerCombat() {}

	/** @param age current swing age in ticks. */
	public static void tick(ServerPlayer p, Swing s, int age) {
		// Repeated or backward ages do nothing, so a second call in the same tick is harmless.
		if (s == null || age <= s.lastAge) return;
		Vec3 f = p.m_20182_();
		Vec3 old = s.previousFeet;
		int previousAge = s.lastAge;
		s.lastAge = age;
		s.previousFeet = f;
		// With lastAge 7 and age 9 the gap is 2 and the swing blocks; moving more than 2 blocks
		// (squared distance over 4) blocks it as well.
		if (f.m_82557_(old) > 4.0D || (age - previousAge) != 1 || !p.m_6084_()) s.blocked = true;
		if (s.blocked) return;
		int start = s.ridge ? 10 : START;
		int end = s.ridge ? END : END;
		// The windup cue fires on the tick that crosses start; HammerFeedback also emits it only
		// once.
		if (previousAge < start && age >= start) {
			s.feedback.swing(p, HammerStrikeGeometry.sample(
					start, f, p.m_146908_(), p.m_6047_(), s.ridge, s.variant).grip());
		}
		// Because the test is previousAge < end, the tick that passes end still sweeps up to end;
		// a ridge that has landed sweeps no further.
		if ((!s.ridge || s.landedHead == null) && age >= start && previousAge < end) {
			sweep(p, s, old, f, previousAge, age, start, end);
		}
		// sweep sets blocked when a sampled pose reaches an unloaded area.
		if (s.blocked) return;
		if (!s.ridge) {
			// A plain swing plays its ground effect only on the tick whose age is exactly END, and
			// only if the head landed.
			if (age == END && s.landedHead != null) {
				s.effects.ground(p, s.landedHead, heading(s.landedYaw));
			}
			return;
		}
		// Runs once, on the first tick at or after END: a ridge that never landed takes a head
		// sampled at END and the current yaw.
		if (!s.contactProcessed && age >= END) {
			s.contactProcessed = true;
			HammerStrikeGeometry.Head contact = s.landedHead == null
					? HammerStrikeGeometry.sample(END, f, p.m_146908_(), p.m_6047_(), true)
					: s.landedHead;
			s.front = HammerRidgePath.start(p, contact,
					s.landedHead == null ? p.m_146908_() : s.landedYaw);
			s.effects.ground(p, contact, heading(
					s.landedHead == null ? p.m_146908_() : s.landedYaw));
		} else if (s.front != null) {
			// Later ticks advance the front and emit one surface effect per returned segment.
			for (HammerRidgePath.Segment segment : HammerRidgePath.advance(p, s.front)) {
				s.effects.advance(p, segment, s.front.direction(), age);
			}
		}
		risingHits(p, s, age);
	}

	private static void sweep(ServerPlayer p, Swing s, Vec3 old, Vec3 f, int previousAge, int age, int start, int end) {
		// Clips the elapsed interval to [start, end]; with previousAge 7, age 8 and start 8, from
		// and to are both 8, steps becomes 1, and phase 8 is sampled twice.
		float from = Math.max(start, previousAge);
		float to = Math.min(end, age);
		float yaw = p.m_146908_();
		// Candidates are gathered once per call, from the box spanning old and new feet grown by
		// 3.5.
		List<LivingEntity> candidates = p.m_284548_().m_6443_(LivingEntity.class,
				new AABB(old, f).m_82400_(3.5D),
				entity -> eligible(p, entity) && !s.attempted.contains(entity.m_20148_()));
		int steps = Math.max(1, (int) Math.ceil((to - from) * SUBSTEPS));
		for (int i = 0; i <= steps; i++) {
			float phase = from + (to - from) * i / steps;
			// Feet are interpolated by the fraction into the tick; previousAge 9 and phase 9.5
			// place them halfway from old to f.
			Vec3 feet = old.m_165921_(f, phase - previousAge);
			HammerStrikeGeometry.Head strike = HammerStrikeGeometry.sample(
					phase, feet, yaw, p.m_6047_(), s.ridge, s.variant);
			if (!HammerRidgePath.loaded(p, strike.bounds())) {
				s.blocked = true;
				return;
			}
			Vec3 contact = HammerRidgePath.groundContact(p, strike);
			// Ground contact counts only when it is no more than 1.025 above the current feet.
			if (contact != null && contact.f_82480_ <= f.f_82480_ + 1.0D + 0.025D) {
				boolean floorContact = false;
				// Floor contact needs a collision box that the head intersects and whose top lies
				// within 0.025 of the contact height.
				for (VoxelShape shape : p.m_9236_().m_186434_(p, strike.bounds())) {
					for (AABB box : shape.m_83299_()) {
						if (strike.intersects(box)
								&& Math.abs(box.f_82292_ - contact.f_82480_) < 0.025D) {
							floorContact = true;
						}
					}
				}
				if (floorContact) {
					if (s.landedHead == null) {
						s.landedHead = strike;
						s.landedYaw = yaw;
					}
					// A ridge strike stops sweeping at its first floor contact.
					if (s.ridge) break;
				}
			}
			// Skips this pose when blocks lie between grip and head center.
			if (!clear(p, strike.grip(), strike.center())) continue;
			// Nearest to the head center first, ties broken by entity id, so the order is
			// deterministic.
			candidates.sort(Comparator.comparingDouble(
					(LivingEntity entity) -> entity.m_20191_().m_82399_()
							.m_82557_(strike.center()))
					.thenComparingInt(Entity::m_19879_));
			for (LivingEntity entity : candidates) {
				// Rechecked because earlier poses may already have hit or killed the entity.
				if (s.attempted.contains(entity.m_20148_()) || !eligible(p, entity)) continue;
				AABB box = targetBox(entity, phase - previousAge);
				if (!s.ridge) {
					// Plain swings only hit targets within the forward arc.
					Vec3 target = box.m_82399_().m_82546_(feet);
					// Skips targets more than about 75 degrees off the heading (0.258819 is the
					// cosine of 75°); targets within 0.1 block horizontally of the feet are
					// exempt.
					if (target.m_165925_() > 0.01D
							&& target.m_82526_(heading(yaw)) < target.m_165924_() * 0.258819D) {
						continue;
					}
				}
				// A ridge needs an exact overlap; a plain swing accepts the box grown by 0.2 or a
				// cross-cut lane hit.
				boolean sampledContact = s.ridge ? strike.intersects(box)
						: strike.intersects(box.m_82400_(0.2D))
								|| crossCutContact(p, strike, box, feet);
				if (!sampledContact) continue;
				Vec3 hit = nearest(box, strike.center());
				// Both the eye and the grip need a clear line to the hit point.
				if (!clear(p, p.m_146892_(), hit) || !clear(p, strike.grip(), hit)) continue;
				damage(p, s, entity, feet, new Vec3(-Math.sin(Math.toRadians(yaw)), 0.0D,
						Math.cos(Math.toRadians(yaw))), hit, true);
			}
		}
	}

	/** Side contact: a three-block lane from the feet toward the head, widened around the target. */
	private static boolean crossCutContact(ServerPlayer p, HammerStrikeGeometry.Head strike,
			AABB box, Vec3 origin) {
		Vec3 start = origin;
		Vec3 targetCenter = box.m_82399_();
		// Rejects targets whose center lies more than 3 blocks horizontally from the origin (9
		// squared plus a small tolerance).
		if (targetCenter.m_82546_(start).m_165925_() > 9.000001D) {
			return false;
		}
		Vec3 planar = strike.center().m_82546_(start).m_82542_(1.0D, 0.0D, 1.0D);
		if (planar.m_165925_() < 0.01D) return false;
		Vec3 direction = planar.m_82541_();
		// Vertical band: with feet at 64, height 1.8 and head center at 64.5, low is max(63.7,
		// 63.4) = 63.7 and high is min(66.1, 65.0) = 65.0.
		double low = Math.max(start.f_82480_ - 0.3D, strike.center().f_82480_ - 1.1D);
		double high = Math.min(start.f_82480_ + p.m_20206_() + 0.3D, strike.center().f_82480_ + 0.5D);
		if (box.f_82292_ < low || box.f_82289_ > high) return false;
		// The ray runs at the band's middle, from 0.1 to CROSS_CUT_REACH blocks out from the feet.
		double y = (low + high) * 0.5D;
		Vec3 rayStart = new Vec3(start.f_82479_, y, start.f_82481_).m_82549_(direction.m_82490_(0.1D));
		Vec3 end = new Vec3(start.f_82479_, y, start.f_82481_).m_82549_(direction.m_82490_(CROSS_CUT_REACH));
		AABB lane = new AABB(box.f_82288_ - CROSS_CUT_HALF_WIDTH, low, box.f_82290_ - CROSS_CUT_HALF_WIDTH,
				box.f_82291_ + CROSS_CUT_HALF_WIDTH, high, box.f_82293_ + CROSS_CUT_HALF_WIDTH);
		// Contact means the ray starts inside the widened box or crosses it.
		return lane.m_82390_(rayStart) || lane.m_82371_(rayStart, end).isPresent();
	}

	private static void risingHits(ServerPlayer p, Swing s, int age) {
		for (HammerSurfaceEffects.Rising entry : s.effects.rising()) {
			float swingAge = age - entry.born();
			// Each rubble entry can hurt only during the 4 ticks after the one it was born on.
			if (swingAge <= 0.0F || swingAge > 4.0F) continue;
			HammerSurfacePayload payload = entry.packet();
			List<HammerRubbleLayout.Piece> sculpture = HammerRubbleLayout.cluster(
					HammerRubbleLayout.seed(payload.action(), payload.index()));
			// Yaw in radians from the x and z parts of the payload direction.
			float yaw = (float) Math.atan2(payload.direction().f_82479_, payload.direction().f_82481_);
			for (HammerRubbleLayout.Placed placed : payload.rubble()) {
				HammerRubbleLayout.Piece piece = HammerRubbleLayout.scaled(
						sculpture.get(placed.part()), placed.scale());
				AABB space = HammerRubbleLayout.bounds(piece, placed.base(), yaw);
				// Skips pieces in unloaded space or in space already taken by colliders.
				if (!HammerRidgePath.loaded(p, space)
						|| p.m_9236_().m_186434_(p, space).iterator().hasNext()) continue;
				List<LivingEntity> near = p.m_284548_().m_6443_(LivingEntity.class,
						space.m_82400_(2.0D),
						entity -> eligible(p, entity) && !s.attempted.contains(entity.m_20148_()));
				if (near.isEmpty()) continue;
				near.sort(Comparator.comparingDouble(
						(LivingEntity n) -> n.m_20182_().m_82557_(placed.base()))
						.thenComparingInt(Entity::m_19879_));
				// 17 samples cover the tick, with local time running from swingAge - 1 to
				// swingAge.
				for (int i = 0; i <= 16; i++) {
					float phase = i / 16.0F;
					float local = swingAge - 1.0F + phase;
					HammerStrikeGeometry.Box current = HammerRubbleLayout.box(
							piece, placed.base(), yaw, local);
					// No hit while the piece's top is still within 0.035 of its base.
					if (current.bounds().f_82292_ <= placed.base().f_82480_
							+ 0.035D) continue;
					Vec3 muzzle = placed.base().m_82520_(0.0D, 0.05D, 0.0D);
					for (LivingEntity entity : near) {
						if (s.attempted.contains(entity.m_20148_()) || !eligible(p, entity)) continue;
						AABB box = targetBox(entity, phase);
						if (box.f_82292_ <= placed.base().f_82480_
								+ 0.035D || !current.intersects(box)) continue;
						Vec3 hit = nearest(box, new Vec3(current.center().f_82479_,
								Math.max(placed.base().f_82480_ + 0.05D, current.center().f_82480_),
								current.center().f_82481_));
						// The line of sight is traced from just above the base.
						if (!clear(p, muzzle, hit)) continue;
						damage(p, s, entity, placed.base(), payload.direction(), hit, false);
					}
				}
			}
		}
	}

	/**
	 * interpolation 0 gives the previous position and 1 the current one; after a move of 1 block
	 * in +x, 0.25 shifts the box back 0.75.
	 */
	private static AABB targetBox(LivingEntity target, float interpolation) {
		Vec3 now = target.m_20182_();
		Vec3 then = new Vec3(target.f_19854_, target.f_19855_, target.f_19856_);
		Vec3 motion = now.m_82546_(then);
		// Moves longer than two blocks are not interpolated; shorter ones shift the box
		// back along the last tick's motion.
		return motion.m_82556_() <= 4.0D
				? target.m_20191_().m_82383_(motion.m_82490_(interpolation - 1.0F))
				: target.m_20191_();
	}

	private static void damage(ServerPlayer p, Swing s, LivingEntity target, Vec3 from,
			Vec3 fallback, Vec3 hit, boolean head) {
		// The UUID is recorded before the hurt call, so a failed hurt still uses up this target.
		if (!eligible(p, target) || !s.attempted.add(target.m_20148_())) return;
		// The first successful hit does full damage, and later ones are multiplied by the ridge or
		// cross-cut secondary factor.
		float secondary = s.ridge ? HammerConfig.secondary() : HammerConfig.crossCutSecondary();
		float amount = (s.ridge ? HammerConfig.ridgeDamage() : HammerConfig.damage())
				* (s.primary ? secondary : 1.0F);
		float before = target.m_21223_();
		float absorbed = target.m_6103_();
		if (amount > 0.0F && target.m_6469_(p.m_269291_().m_269075_(p), amount)) {
			// Counts for advancements only if health or absorption actually dropped.
			if (target.m_21223_() < before || target.m_6103_() < absorbed) {
				MonolithAdvancements.hit(p, target, s.ridge, head);
			}
			s.feedback.entity(p, hit, head);
			s.primary = true;
			p.m_21335_(target);
			Vec3 push = target.m_20182_().m_82546_(from);
			// When target and origin nearly coincide horizontally (under 0.001 blocks apart), the
			// fallback direction is used instead.
			if (push.m_165925_() < 1.0E-6D) push = fallback;
			target.m_147240_(HammerConfig.knockback(), -push.f_82479_, -push.f_82481_);
			target.f_19864_ = true;
		}
	}

	/**
	 * Clamps each axis separately, giving the point of the box closest to p.
	 */
	private static Vec3 nearest(AABB b, Vec3 p) {
		return new Vec3(MathCompat.clamp(p.f_82479_, b.f_82288_, b.f_82291_),
				MathCompat.clamp(p.f_82480_, b.f_82289_, b.f_82292_),
				MathCompat.clamp(p.f_82481_, b.f_82290_, b.f_82293_));
	}

	/**
	 * Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
	 */
	private static Vec3 heading(float yaw) {
		double radians = Math.toRadians(yaw);
		return new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
	}

	private static boolean eligible(ServerPlayer p, LivingEntity e) {
		return e != p && e.m_6084_() && !e.m_5833_() && !p.m_7307_(e)
				&& (!(e instanceof Player player) || (p.f_8924_.m_129799_()
						&& p.m_7099_(player)))
				&& !(e instanceof TamableAnimal pet && pet.m_21830_(p));
	}

	/**
	 * A segment reaching unloaded space counts as blocked; otherwise it is clear only when the
	 * block raycast misses.
	 */
	static boolean clear(ServerPlayer p, Vec3 a, Vec3 b) {
		if (!HammerRidgePath.loaded(p, new AABB(a, b))) return false;
		return p.m_9236_().m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER,
						ClipContext.Fluid.NONE, p)).m_6662_()
				== HitResult.Type.MISS;
	}
}
