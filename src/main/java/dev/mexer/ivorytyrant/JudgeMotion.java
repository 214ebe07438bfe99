/*
 * Stateless gait math shared with the footwork. foot() maps a phase and a walking direction to a
 * model-space ankle, sole roll and pitch, and cycleDistance ties phase to distance walked.
 * toWorld, toModel and offsetWorld move points between model units and world space around a body
 * position and yaw. pelvis() turns both ankles into a target pelvis drop, and smooth and curve are
 * the easing and Hermite helpers used throughout.
 */
package dev.mexer.ivorytyrant;

import dev.mivaren.backport.MathCompat;

/**
 * Gait mathematics: traveled distance to phase, foot trajectories, one shared roll
 * profile, and pelvis height.
 */
public final class JudgeMotion {
	public record V(double x, double y, double z) {
		public V add(V other) {
			return new V(x + other.x, y + other.y, z + other.z);
		}

		public V sub(V other) {
			return new V(x - other.x, y - other.y, z - other.z);
		}

		public V mul(double value) {
			return new V(x * value, y * value, z * value);
		}

		public V lerp(V other, double t) {
			return mul(1.0 - t).add(other.mul(t));
		}

		public double length() {
			return Math.sqrt(x * x + y * y + z * z);
		}

		public double horizontal() {
			return Math.hypot(x, z);
		}
	}

	/**
	 * reference is the sole point in model units, offset is the roll that lifts the ankle off it,
	 * and support marks stance.
	 */
	public record Foot(V reference, V offset, float pitch, boolean support) {
		public V ankle() {
			return reference.add(offset);
		}
	}

	public record Frame(Foot right, Foot left) {
	}

	public static final double WALK_MULTIPLIER = 0.4;
	public static final int ENTER_TICKS = 8, RETURN_TICKS = 6;
	public static final float ELBOW = 4.75f, HAND_CENTER = 9.4375f;
	public static final float MODEL_SCALE = 0.9375f;
	public static final float CYCLE_BLOCKS = 1.45f;
	public static final float DUTY = 0.52f;
	public static final double UNIT = 0.9375 / 16.0, THIGH = 5.5, SHIN = 5.0, ANKLE = 10.5,
		SOLE = 12.25, HIP = 2.15;
	public static final float SIDE_INPUT = 0.4f, BACK_INPUT = 0.85f;

	private JudgeMotion() {
	}

	/**
	 * Smoothstep on the value clamped to 0..1: it gives 0, 0.5 and 1 at 0, 0.5 and 1, with zero
	 * slope at both ends.
	 */
	public static float smooth(float value) {
		value = MathCompat.clamp(value, 0.0f, 1.0f);
		return value * value * (3.0f - 2.0f * value);
	}

	/**
	 * Steps current toward target by at most delta without passing it.
	 */
	public static float approach(float current, float target, float delta) {
		return current < target ? Math.min(target, current + delta) : Math.max(target, current - delta);
	}

	/**
	 * Cubic Hermite: start at t=0, end at t=1, with tangentStart and tangentEnd as slopes per unit
	 * t.
	 */
	public static double curve(double start, double end, double tangentStart, double tangentEnd,
		double t) {
		double t2 = t * t, t3 = t2 * t;
		return (2.0 * t3 - 3.0 * t2 + 1.0) * start
			+ (t3 - 2.0 * t2 + t) * tangentStart
			+ (-2.0 * t3 + 3.0 * t2) * end
			+ (t3 - t2) * tangentEnd;
	}

	/**
	 * Blocks walked per cycle: 1.45 at forward=1, 0.5655 at forward=0, and 1.2325 at forward=-1,
	 * where walking backward cuts 15%.
	 */
	public static float cycleDistance(float forward) {
		float base = CYCLE_BLOCKS * (0.39f + 0.61f * Math.abs(forward));
		float backward = Math.max(0.0f, -forward);
		return base * (1.0f - 0.15f * backward);
	}

	public static Frame sample(float phase, float forward, float side) {
		return new Frame(foot(false, phase, forward, side), foot(true, phase + 0.5f, forward, side));
	}

	/**
	 * Gait for one foot at any phase, wrapped to 0..1: stance for the first DUTY of the cycle and
	 * swing after.
	 */
	public static Foot foot(boolean left, float phase, float forward, float side) {
		float p = phase - (float)Math.floor(phase);
		float stance = p / DUTY;
		double travel = cycleDistance(forward) / UNIT;
		double halfTravel = travel * DUTY * 0.5;
		float heel = (float)Math.toRadians(-22.0) * forward;
		float toe = (float)Math.toRadians(24.0) * forward;
		double path;
		double lift = 0.0;
		float pitch;
		V roll;
		if (p < DUTY) {
			// Stance slides the foot linearly from -halfTravel to +halfTravel. The swing brings it
			// back on a Hermite curve whose end slopes equal the stance speed in swing units, so
			// velocity stays continuous at lift-off and touchdown.
			path = -halfTravel + travel * p;
			// Pitch eases from the heel angle to flat by 42% of stance, stays flat until 48%, then
			// rises to the toe angle by lift-off; both angles scale with forward.
			pitch = stance < 0.42f
				? heel * (1.0f - smooth(stance / 0.42f))
				: toe * smooth((stance - 0.48f) / 0.52f);
			roll = rollOffset(pitch);
		} else {
			float swing = (p - DUTY) / (1.0f - DUTY);
			double velocity = travel * (1.0f - DUTY);
			path = curve(halfTravel, -halfTravel, velocity, velocity, swing);
			lift = 0.3 * Math.pow(Math.sin(Math.PI * swing), 2.0);
			pitch = (float)curve(toe, heel, 0.0, 0.0, swing);
			roll = rollOffset(toe).lerp(rollOffset(heel), smooth(swing))
				.add(new V(0.0, 0.7 * Math.abs(forward)
					* Math.pow(Math.sin(Math.PI * swing), 2.0), 0.0));
		}
		// The feet spread sideways only when |side| is above 0.55, reaching halfTravel at
		// |side|=1.
		double lateral = halfTravel * Math.abs(side)
			* smooth((Math.abs(side) - (1.0f - 0.45f)) / 0.45f);
		return new Foot(new V((left ? 1 : -1) * (HIP + lateral) - path * side,
			SOLE - lift,
			(path + 0.65 * Math.abs(forward)) * forward),
			roll, pitch, p < DUTY);
	}

	public static V rollOffset(float pitch) {
		double pivot = pitch >= 0.0f ? -4.0 : 19.0 / 8.0;
		double distance = 3.5 / 2.0;
		double low = Math.max(
			4.0 * Math.sin(pitch),
			-2.375 * Math.sin(pitch));
		return new V(0.0,
			-(distance * Math.cos(pitch) + low),
			pivot - distance * Math.sin(pitch) - pivot * Math.cos(pitch));
	}

	/**
	 * Signed shortest turn in [-180, 180); for example, 350 to 10 gives 20.
	 */
	public static double angle(double start, double end) {
		return ((end - start + 540.0) % 360.0 + 360.0) % 360.0 - 180.0;
	}

	/**
	 * Model units are 1/16 scaled by 0.9375, with y measured down from SOLE and x and z rotated by
	 * yaw.
	 */
	public static V toWorld(V model, V position, double yaw) {
		double radians = Math.toRadians(yaw);
		double cosine = Math.cos(radians), sine = Math.sin(radians);
		return position.add(new V(model.x * cosine + model.z * sine, SOLE - model.y,
			model.x * sine - model.z * cosine).mul(UNIT));
	}

	/**
	 * Inverts toWorld: the x/z matrix [[cos, sin], [sin, -cos]] is its own inverse, and 16/0.9375
	 * undoes UNIT.
	 */
	public static V toModel(V world, V position, double yaw) {
		V relative = world.sub(position).mul(16.0 / 0.9375);
		double radians = Math.toRadians(yaw);
		double cosine = Math.cos(radians), sine = Math.sin(radians);
		return new V(relative.x * cosine + relative.z * sine, SOLE - relative.y,
			relative.x * sine - relative.z * cosine);
	}

	/**
	 * The SOLE shift cancels, so the offset is only rotated and scaled, with y negated.
	 */
	public static V offsetWorld(V offset, double yaw) {
		return toWorld(offset, new V(0.0, -SOLE * UNIT, 0.0), yaw);
	}

	/**
	 * Target pelvis drop for two model-space ankles; it is zero when both are at rest.
	 */
	public static double pelvis(V right, V left) {
		double rightDrop = drop(right, -HIP), leftDrop = drop(left, HIP);
		double difference = rightDrop - leftDrop;
		double rest = 0.49;
		double activity = smooth((float)(right.sub(new V(-HIP, ANKLE, 0.0)).length()
			+ left.sub(new V(HIP, ANKLE, 0.0)).length()) / 2.0f);
		// Soft maximum of the two drops: equal drops d give d + 0.35, half of sqrt(0.49). activity
		// fades the result out as the ankles come within a combined 2 units of rest.
		return Math.max(0.0, (rightDrop + leftDrop
			+ Math.sqrt(difference * difference + rest)) * 0.5 + 0.08) * activity;
	}

	/**
	 * How far the ankle sits below the lowest point that a straight leg of SHIN+THIGH (10.5)
	 * reaches at its horizontal distance from the hip; at rest (HIP, ANKLE, 0) this is 0.
	 */
	private static double drop(V ankle, double hipX) {
		double horizontal = (ankle.x - hipX) * (ankle.x - hipX) + ankle.z * ankle.z;
		return ankle.y - Math.sqrt(Math.max(1.0, (SHIN + THIGH) * (SHIN + THIGH) - horizontal));
	}

	/**
	 * Limits a needed leg length: up to soft it is returned as is, and beyond soft tanh bends it
	 * so it approaches hard without reaching it. margin and softness grow from 0 to full as the
	 * ankle's horizontal reach goes from 0 to 1.5.
	 */
	public static double legLength(V ankle) {
		double needed = ankle.length();
		double activity = smooth((float)Math.hypot(ankle.x(), ankle.z()) / 1.5f);
		double margin = 0.12 * activity;
		double softness = 0.40 * 1.0 * activity;
		double hard = 10.499 - margin;
		double soft = hard - softness;
		return needed <= soft || softness < 1.0e-5
			? Math.min(needed, hard)
			: soft + softness * Math.tanh((needed - soft) / softness);
	}
}
