/*
 * Turns a stream of per-tick body positions and yaws into a two-foot pose. tick() either snaps the
 * feet to rest, walks both feet along the gait from JudgeMotion, or settles one foot at a time
 * back to rest, and then springs a pelvis height toward JudgeMotion.pelvis. While walking, a
 * planted foot holds a world anchor captured at landing, and a swinging foot starts where it
 * lifted and eases onto the gait path. Each foot carries a per-tick velocity so Foot.between and
 * height(partial) can interpolate between ticks. Index 0 is the right foot and index 1 the left in
 * every parallel array.
 */
package dev.mexer.ivorytyrant;

import dev.mivaren.backport.MathCompat;

/**
 * Tracks both feet of a walking model: planted anchors while in stance, blended swings,
 * and settling each foot back to rest once motion stops.
 */
public final class JudgeFootwork {
	/**
	 * Ankle is in world space; velocity and pitchVelocity are changes per tick, used as Hermite
	 * tangents by between.
	 */
	public record Foot(JudgeMotion.V ankle, float pitch, double yaw, boolean planted,
		JudgeMotion.V velocity, float pitchVelocity) {
		/**
		 * Zero velocity, so between eases flatly into and out of this foot.
		 */
		public Foot(JudgeMotion.V ankle, float pitch, double yaw, boolean planted) {
			this(ankle, pitch, yaw, planted, new JudgeMotion.V(0.0, 0.0, 0.0), 0.0f);
		}

		/**
		 * Interpolates within a tick: position and pitch use JudgeMotion.curve with both feet's
		 * velocities as tangents, so t=0 gives this foot and t=1 the other; yaw turns the short
		 * way, so 350 to 10 passes through 0. The result has zero velocity and is planted only if
		 * both ends are.
		 */
		public Foot between(Foot other, double t) {
			return new Foot(
				new JudgeMotion.V(
					JudgeMotion.curve(ankle.x(), other.ankle.x(), velocity.x(), other.velocity.x(), t),
					JudgeMotion.curve(ankle.y(), other.ankle.y(), velocity.y(), other.velocity.y(), t),
					JudgeMotion.curve(ankle.z(), other.ankle.z(), velocity.z(), other.velocity.z(), t)
				),
				(float)JudgeMotion.curve(pitch, other.pitch, pitchVelocity, other.pitchVelocity, t),
				yaw + JudgeMotion.angle(yaw, other.yaw) * t,
				planted && other.planted
			);
		}
	}

	public record Pose(Foot right, Foot left) {
		public Pose between(Pose other, double t) {
			return new Pose(right.between(other.right, t), left.between(other.left, t));
		}
	}

	private JudgeMotion.V position;
	private double yaw;
	/**
	 * phase counts gait cycles; forward and side are the unit direction of travel relative to yaw,
	 * smoothed while moving.
	 */
	private float phase = 0.53f, forward = 1.0f, side;
	/**
	 * anchor is a planted foot's ground point without its roll offset; departure is the world
	 * offset between where a foot lifted off and where the gait path had it, faded out over the
	 * swing.
	 */
	private final JudgeMotion.V[] anchor = new JudgeMotion.V[2], departure = new JudgeMotion.V[2];
	private final double[] anchorYaw = new double[2];
	/**
	 * entry fades from 1 to 0 over the first walking ticks, blending pitch away from entryPitch;
	 * departureStart is the swing fraction at which the departure fade begins.
	 */
	private final float[] entry = new float[2], entryPitch = new float[2], departureStart = new float[2];
	private final boolean[] inSupport = new boolean[2];
	private Pose pose;
	private boolean moving;
	/**
	 * quiet counts consecutive near-still ticks; settling is the index of the foot returning to
	 * rest, or -1 when none is.
	 */
	private int quiet, settling = -1, settleAge, settleTotal, contacts;
	private Foot settleFrom, settleTo;
	private double distance, height, heightVelocity, oldHeight, oldHeightVelocity;

	public JudgeFootwork(JudgeMotion.V position, double yaw) {
		reset(position, yaw);
	}

	/**
	 * Snaps both feet to their rest spots and clears gait state; contacts and distance keep their
	 * counts. The null anchors make the next planted walkFoot call re-anchor.
	 */
	public void reset(JudgeMotion.V position, double yaw) {
		this.position = position;
		this.yaw = yaw;
		pose = new Pose(rest(0, position, yaw), rest(1, position, yaw));
		moving = false;
		settling = -1;
		quiet = 0;
		phase = 0.52f;
		heightVelocity = oldHeightVelocity = height = oldHeight = 0.0;
		for (int i = 0; i < 2; i++) anchor[i] = departure[i] = null;
	}

	public Pose pose() {
		return pose;
	}

	public int contacts() {
		return contacts;
	}

	/**
	 * Hermite blend between the last two ticks' heights, using their velocities as tangents;
	 * partial runs from 0 to 1.
	 */
	public double height(double partial) {
		return JudgeMotion.curve(oldHeight, height, oldHeightVelocity, heightVelocity, partial);
	}

	public double heightVelocity() {
		return heightVelocity;
	}

	public String describe() {
		return "distance=" + distance + ", phase=" + phase
			+ ", contacts=" + contacts + ", moving=" + moving
			+ ", settling=" + settling;
	}

	/**
	 * Rest ankle: the model point (-HIP or +HIP, ANKLE, 0) taken to world space, planted with
	 * pitch 0.
	 */
	private static Foot rest(int index, JudgeMotion.V position, double yaw) {
		return new Foot(JudgeMotion.toWorld(new JudgeMotion.V(
			index == 0 ? -JudgeMotion.HIP : JudgeMotion.HIP, JudgeMotion.ANKLE, 0.0), position, yaw),
			0.0f, yaw, true);
	}

	private Foot foot(int index) {
		return index == 0 ? pose.right : pose.left;
	}

	/**
	 * Pose is immutable, so each update builds a new one that keeps the other foot.
	 */
	private void set(int index, Foot foot) {
		pose = index == 0 ? new Pose(foot, pose.left) : new Pose(pose.right, foot);
	}

	/**
	 * Call once per tick. The old height and velocity are saved first for height(partial).
	 * position and yaw are overwritten only at the end because walkFoot reads them as the previous
	 * tick's body.
	 */
	public void tick(JudgeMotion.V requested, double requestedYaw, boolean grounded) {
		oldHeight = height;
		oldHeightVelocity = heightVelocity;
		JudgeMotion.V delta = requested.sub(position);
		double dx = delta.horizontal();
		// Being airborne, or jumping more than 0.65 horizontally or 0.18 vertically in one tick,
		// counts as a teleport: the feet snap to rest instead of striding.
		if (!grounded || dx > 0.65 || Math.abs(delta.y()) > 0.18) {
			reset(requested, requestedYaw);
			return;
		}
		// Walking needs motion above 0.0004 and no more than one tick in a row below 0.004, so one
		// slow tick keeps the stride going but a second stops it.
		quiet = dx < 0.004 ? quiet + 1 : 0;
		boolean walk = quiet < 2 && dx > 0.0004;
		if (walk) {
			double radians = Math.toRadians(requestedYaw);
			// Projects the unit direction of travel onto the body's axes for requestedYaw; moving
			// straight along the facing gives |forward|=1 and side=0.
			float nextForward = (float)((-delta.x() * Math.sin(radians) + delta.z() * Math.cos(radians)) / dx);
			float nextSide = (float)((delta.x() * Math.cos(radians) + delta.z() * Math.sin(radians)) / dx);
			if (!moving) {
				forward = nextForward;
				side = nextSide;
				begin(requested, requestedYaw, nextSide);
			} else {
				// After the first tick, each tick moves 40% toward the new direction, so turns
				// bend the gait gradually.
				forward += (nextForward - forward) * 0.4f;
				side += (nextSide - side) * 0.4f;
			}
			float oldPhase = phase;
			// One phase unit per cycleDistance of travel; at forward=1 a cycle is 1.45, so 0.1 of
			// travel adds about 0.069.
			phase += (float)dx / JudgeMotion.cycleDistance(forward);
			distance += dx;
			for (int i = 0; i < 2; i++) walkFoot(i, oldPhase, phase, requested, requestedYaw);
			moving = true;
		} else {
			if (moving) {
				moving = false;
				// On stopping, a foot already in the air settles first; if both are planted, the
				// one farther from rest does.
				int free = !inSupport[0] ? 0 : !inSupport[1] ? 1 : farthest(requested, requestedYaw);
				startSettle(free, requested, requestedYaw);
			}
			// A finished settle may chain into the other foot inside settle(); otherwise a foot or
			// yaw that drifted off rest starts a new settle.
			if (settling >= 0) settle(requested, requestedYaw);
			else if (farFromRest(requested, requestedYaw)) {
				startSettle(farthest(requested, requestedYaw), requested, requestedYaw);
			}
		}
		JudgeMotion.V right = JudgeMotion.toModel(pose.right.ankle, requested, requestedYaw);
		JudgeMotion.V left = JudgeMotion.toModel(pose.left.ankle, requested, requestedYaw);
		double target = JudgeMotion.pelvis(right, left);
		// Eight substeps per tick of a critically damped spring (stiffness 0.85 squared, damping
		// 2×0.85), so height follows the target without overshoot.
		for (int i = 0; i < 8; i++) {
			double acceleration = 0.7224999999999999 * (target - height) - 0.85 * 2.0 * heightVelocity;
			heightVelocity += acceleration / 8.0;
			height += heightVelocity / 8.0;
		}
		position = requested;
		yaw = requestedYaw;
	}

	/**
	 * Pure gait placement of a foot with no anchoring or blending; the left foot runs half a cycle
	 * ahead of the right.
	 */
	private Foot raw(int index, float phasePoint, JudgeMotion.V position, double yaw) {
		JudgeMotion.Foot shared = JudgeMotion.foot(index == 1, phasePoint + index * 0.5f, forward, side);
		return new Foot(JudgeMotion.toWorld(shared.ankle(), position, yaw), shared.pitch(), yaw, shared.support());
	}

	/**
	 * Starts a stride from whatever pose the feet hold, so walkFoot continues from it instead of
	 * jumping.
	 */
	private void begin(JudgeMotion.V position, double yaw, float side) {
		settling = -1;
		// One foot starts mid-stance and the other mid-swing: at 0.25 the right foot is planted
		// and the left swings, and at 0.75 the reverse.
		phase = side > 0.45f ? 0.25f : 0.75f;
		for (int i = 0; i < 2; i++) {
			Foot actual = foot(i);
			Foot expected = raw(i, phase, position, yaw);
			inSupport[i] = expected.planted;
			anchorYaw[i] = actual.yaw;
			// The ground point is stored without roll so walkFoot can add back the roll for the
			// current pitch.
			anchor[i] = actual.ankle.sub(JudgeMotion.offsetWorld(JudgeMotion.rollOffset(actual.pitch), actual.yaw));
			// A swinging foot fades this offset out; a planted foot has it replaced when it next
			// lifts.
			departure[i] = actual.ankle.sub(expected.ankle);
			entry[i] = 1.0f;
			entryPitch[i] = actual.pitch;
			float local = phase + i * 0.5f;
			local -= (float)Math.floor(local);
			// A foot already mid-swing starts its fade at its current swing fraction, so blend
			// begins at 1 and reaches 0 at touchdown. For example, local 0.75 gives
			// (0.75-0.52)/0.48 ≈ 0.48. The literals 0.52 and 0.48000002 equal DUTY and 1-DUTY as
			// floats.
			departureStart[i] = expected.planted ? 0.0f : (local - 0.52f) / 0.48000002f;
		}
	}

	/**
	 * Places one foot for this tick. Because this.position and this.yaw still hold the previous
	 * tick, events are timed inside the tick by interpolating from them to the new values.
	 */
	private void walkFoot(int index, float oldPhase, float phase, JudgeMotion.V position, double yaw) {
		Foot ordinary = raw(index, phase, position, yaw);
		// entry drops by 0.25 per call, so the starting pitch is blended out over four walking
		// ticks.
		entry[index] = Math.max(0.0f, entry[index] - 0.25f);
		float pitch = ordinary.pitch + (entryPitch[index] - ordinary.pitch)
			* JudgeMotion.smooth(entry[index]);
		float local = phase + index * 0.5f;
		local -= (float)Math.floor(local);
		if (ordinary.planted) {
			boolean landing = !inSupport[index];
			if (landing || anchor[index] == null) {
				// event is the phase where this foot's stance began, where phase + index*0.5 last
				// crossed a whole number. progress places that moment within this tick's phase
				// step. The anchor is taken from the body at that moment, so the landing spot does
				// not depend on tick timing.
				float event = (float)Math.floor(phase + index * 0.5f) - index * 0.5f;
				float progress = MathCompat.clamp((event - oldPhase)
					/ Math.max(1.0e-5f, phase - oldPhase), 0.0f, 1.0f);
				JudgeMotion.V hitPosition = this.position.lerp(position, progress);
				double hitYaw = this.yaw + JudgeMotion.angle(this.yaw, yaw) * progress;
				JudgeMotion.Foot hit = JudgeMotion.foot(index == 1, event + index * 0.5f, forward, side);
				// hit.reference() leaves out roll, because the roll for the current pitch is added
				// below.
				anchor[index] = JudgeMotion.toWorld(hit.reference(), hitPosition, hitYaw);
				anchorYaw[index] = hitYaw;
				if (landing) contacts++;
			}
			JudgeMotion.V ankle = anchor[index].add(JudgeMotion.offsetWorld(
				JudgeMotion.rollOffset(pitch), anchorYaw[index]));
			JudgeMotion.V model = JudgeMotion.toModel(ankle, position, yaw);
			// strain is the ankle's horizontal reach from its hip in model units. From 7.2 the
			// ankle fades toward the gait ankle, fully at 9.2, and the anchor moves with it. An
			// overstretched foot therefore slides and is reported as not planted.
			double strain = Math.hypot(model.x() - (index == 0 ? -JudgeMotion.HIP : JudgeMotion.HIP), model.z());
			float lift = JudgeMotion.smooth((float)(strain - 7.2) / 2.0f);
			if (lift > 0.0f) {
				ankle = ankle.lerp(ordinary.ankle, lift);
				anchor[index] = ankle.sub(JudgeMotion.offsetWorld(JudgeMotion.rollOffset(pitch), anchorYaw[index]));
			}
			set(index, new Foot(ankle, pitch, anchorYaw[index], lift == 0.0f));
		} else {
			// On the first tick of a swing, the lift-off point (anchor plus the roll at DUTY) is
			// timed within the tick like a landing. Its offset from the gait path is kept so the
			// swing starts there.
			if (inSupport[index]) {
				JudgeMotion.Foot liftFoot = JudgeMotion.foot(index == 1, 0.52f, forward, side);
				JudgeMotion.V liftWorld = anchor[index].add(JudgeMotion.offsetWorld(liftFoot.offset(), anchorYaw[index]));
				float event = (float)Math.floor(phase + index * 0.5f) + 0.52f - index * 0.5f;
				float progress = MathCompat.clamp((event - oldPhase)
					/ Math.max(1.0e-5f, phase - oldPhase), 0.0f, 1.0f);
				JudgeMotion.V liftPosition = this.position.lerp(position, progress);
				double liftYaw = this.yaw + JudgeMotion.angle(this.yaw, yaw) * progress;
				departure[index] = liftWorld.sub(raw(index, event, liftPosition, liftYaw).ankle);
				departureStart[index] = 0.0f;
			}
			float swing = (local - 0.52f) / 0.48000002f;
			// relative runs from 0 to 1 between departureStart and the end of the swing, so blend
			// fades the offset from full to nothing by touchdown.
			float relative = (swing - departureStart[index]) / (1.0f - departureStart[index]);
			float blend = 1.0f - JudgeMotion.smooth(relative);
			JudgeMotion.V adjustment = departure[index] == null
				? new JudgeMotion.V(0.0, 0.0, 0.0) : departure[index].mul(blend);
			set(index, new Foot(ordinary.ankle.add(adjustment), pitch, yaw, false));
		}
		// Central difference around the current phase gives the foot's velocity for interpolation.
		double epsilon = 0.02;
		// Samples step 2% of this tick's phase advance and body motion each way. Dividing by
		// 2*epsilon makes the velocity per tick, which matches between's t.
		double sampleDistance = phase - oldPhase;
		JudgeMotion.V futurePosition = position.sub(this.position);
		double turn = JudgeMotion.angle(this.yaw, yaw);
		Foot later = resolved(index, (float)(phase + sampleDistance * epsilon),
			position.add(futurePosition.mul(epsilon)), yaw + turn * epsilon);
		Foot earlier = resolved(index, (float)(phase - sampleDistance * epsilon),
			position.sub(futurePosition.mul(epsilon)), yaw - turn * epsilon);
		Foot current = foot(index);
		set(index, new Foot(current.ankle, current.pitch, current.yaw, current.planted,
			later.ankle.sub(earlier.ankle).mul(1.0 / (2.0 * epsilon)),
			(float)((later.pitch - earlier.pitch) / (2.0 * epsilon))));
		// Updated last because the landing and lift-off checks above compare against the previous
		// tick's support.
		inSupport[index] = ordinary.planted;
	}

	/**
	 * Same placement as walkFoot for any phase and body pose, but without the stretch slide or any
	 * state change. It relies on the planted flag that walkFoot has just set for this foot.
	 */
	private Foot resolved(int index, float phase, JudgeMotion.V position, double yaw) {
		Foot ordinary = raw(index, phase, position, yaw);
		float pitch = ordinary.pitch + (entryPitch[index] - ordinary.pitch) * JudgeMotion.smooth(entry[index]);
		if (foot(index).planted) {
			return new Foot(anchor[index].add(JudgeMotion.offsetWorld(
				JudgeMotion.rollOffset(pitch), anchorYaw[index])), pitch, anchorYaw[index], true);
		}
		float local = phase + index * 0.5f;
		local -= (float)Math.floor(local);
		float swing = (local - 0.52f) / 0.48000002f;
		float relative = (swing - departureStart[index]) / (1.0f - departureStart[index]);
		float blend = 1.0f - JudgeMotion.smooth(relative);
		return new Foot(ordinary.ankle.add(departure[index] == null
			? new JudgeMotion.V(0.0, 0.0, 0.0) : departure[index].mul(blend)), pitch, yaw, false);
	}

	/**
	 * Ties go to the right foot.
	 */
	private int farthest(JudgeMotion.V position, double yaw) {
		return foot(0).ankle.sub(rest(0, position, yaw).ankle).length()
			>= foot(1).ankle.sub(rest(1, position, yaw).ankle).length() ? 0 : 1;
	}

	/**
	 * A foot counts as off rest when the farther ankle is over 0.014 from its rest spot, or when
	 * either foot's yaw differs from the body's by more than 10 degrees.
	 */
	private boolean farFromRest(JudgeMotion.V position, double yaw) {
		int free = farthest(position, yaw);
		return foot(free).ankle.sub(rest(free, position, yaw).ankle).length() > 0.014
			|| Math.abs(JudgeMotion.angle(pose.right.yaw, yaw)) > 10.0
			|| Math.abs(JudgeMotion.angle(pose.left.yaw, yaw)) > 10.0;
	}

	private void startSettle(int index, JudgeMotion.V position, double yaw) {
		settling = index;
		settleAge = 0;
		settleFrom = foot(index);
		settleTo = rest(index, position, yaw);
		// 20 ticks per unit of distance, held between 4 and 7; a distance of 0.1 gives 4 ticks and
		// 0.25 gives 5.
		settleTotal = MathCompat.clamp((int)Math.ceil(
			settleFrom.ankle.sub(settleTo.ankle).length() * 20.0), 4, 7);
	}

	private void settle(JudgeMotion.V position, double yaw) {
		settleAge++;
		// t reaches 1 after settleTotal ticks.
		float t = Math.min(1.0f, settleAge / (float)settleTotal);
		float smooth = JudgeMotion.smooth(t);
		Foot base = settleFrom.between(settleTo, smooth);
		// The arc peaks at 0.025 mid-move. The velocity below is the per-tick derivative of the
		// smoothstep (6t(1-t)) and of this arc (0.025π·sin 2πt), each divided by settleTotal.
		double lift = 0.025 * Math.pow(Math.sin(Math.PI * t), 2.0);
		JudgeMotion.V ankle = settleFrom.ankle.lerp(settleTo.ankle, smooth)
			.add(new JudgeMotion.V(0.0, lift, 0.0));
		double horizontalSpeed = 6.0f * t * (1.0f - t) / settleTotal;
		JudgeMotion.V velocity = settleTo.ankle.sub(settleFrom.ankle).mul(horizontalSpeed)
			.add(new JudgeMotion.V(0.0, 0.07853981633974483 * Math.sin(2.0 * Math.PI * t) / settleTotal, 0.0));
		set(settling, new Foot(ankle, settleFrom.pitch + (settleTo.pitch - settleFrom.pitch) * smooth,
			base.yaw, t >= 1.0f, velocity, (float)((settleTo.pitch - settleFrom.pitch) * horizontalSpeed)));
		// Counts as a contact; if the other foot or the yaw is still off rest, settling continues
		// with it from the next tick.
		if (t >= 1.0f) {
			contacts++;
			settling = -1;
			if (farFromRest(position, yaw)) startSettle(farthest(position, yaw), position, yaw);
		}
	}
}
