/*
 * Supplies first-person positions and orientations for the hammer rig: fixed hand points,
 * shoulders, arm chains toward a frame's hand targets, the summon sequence and its camera kick.
 * draw builds a whole frame from summon time: before 28 the weapon flies in along HammerFlight's
 * progress while the right hand rises to CATCH_HAND. After 28, catchWeapon plays a three-segment
 * Hermite recoil that ends at REST_HAND. Flight progress and arrival velocity come from
 * HammerFlight, so the catch starts at the speed the flight ends with.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.mechanic.HammerFlight;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** First-person placement and summon/catch motion of the Hammer. */
public final class HammerFirstPersonMotion {
	/** First-person translation of the rig; lowered further while the render amount is below one. */
	public static final Vec3 VIEW_OFFSET = new Vec3(-.02, -.20, -1.18);
	/** First-person render scale of the rig. */
	public static final float VIEW_SCALE = .9375F;
	/**
	 * The flight ends and the catch begins at CATCH_HAND; the catch settles at REST_HAND, and the
	 * left hand waits at SUPPORT_WAIT until it grips.
	 */
	public static final Vec3 CATCH_HAND = new Vec3(-6.4, 7.5, -6.4);
	public static final Vec3 REST_HAND = new Vec3(-3.5, 7.8, -6.2);
	public static final Vec3 SUPPORT_WAIT = new Vec3(3, 9.5, -4);

	/** Rest shoulder position for the given side. */
	public static Vec3 shoulder(boolean left) {
		return new Vec3(left ? 8 : -8, 15, -1);
	}

	public static Vec3 shoulder(HammerMotion.Frame frame, boolean left) {
		// Before an attack starts (negative attackAge) the view root is ignored; afterwards it is
		// scaled by the frame amount.
		Vec3 root = frame.attackAge() < 0 ? Vec3.f_82478_ : frame.viewRoot().m_82490_(frame.amount());
		// Outside a ridge, a body override mirrors the root's X for the left shoulder.
		if (!frame.ridge() && frame.bodyOverride() != null && left) {
			root = new Vec3(-root.f_82479_, root.f_82480_, root.f_82481_);
		}
		return shoulder(left).m_82549_(frame.holdRoot()).m_82549_(root);
	}

	/** Arm chain from the shoulder toward the frame's hand target, blended by that hand's weight. */
	public static HammerMotion.Arm arm(HammerMotion.Frame frame, boolean left) {
		Vec3 shoulder = shoulder(frame, left);
		// The neutral target is 10.125 up on Y from the shoulder; weight 0 leaves the hand there
		// and weight 1 reaches the frame's hand target.
		Vec3 target = shoulder.m_82520_(0, 10.125, 0)
				.m_165921_(left ? frame.left() : frame.right(), left ? (double) frame.leftWeight() : frame.rightWeight());
		if (left) {
			// Only the left arm passes an explicit bend vector.
			return HammerMotion.arm(shoulder, target, new Vec3(1, .5, -.65));
		}
		return HammerMotion.arm(false, shoulder, target);
	}

	public static HammerMotion.Weapon ready() {
		return HammerMotion.atRight(REST_HAND, -56, 0);
	}

	public static HammerMotion.Weapon contact() {
		return HammerMotion.atRight(CATCH_HAND, -30, 8);
	}

	/** Support-hand wrist orientation, blended from the forearm toward the weapon grip by the wrist weight. */
	static Quaternionf supportWrist(HammerMotion.Frame frame, HammerMotion.Arm arm) {
		Quaternionf forearm = HammerMotion.segment(arm.elbow(), arm.hand());
		Quaternionf grip = new Quaternionf(frame.weapon().rotation()).rotateY(-3.1415927F);
		float weight = frame.wristWeight(true);
		// Endpoints return the exact orientations without interpolating.
		if (weight <= 0) {
			return forearm;
		}
		if (weight >= 1) {
			return grip;
		}
		// Interpolates by hand: takes the rotation from forearm to grip, scales its angle by the
		// weight and applies it about the same axis, so weight .5 on a 90-degree difference turns
		// 45 degrees.
		Quaternionf delta = new Quaternionf(forearm).conjugate().mul(grip).normalize();
		double sin = Math.sqrt(delta.x * delta.x + delta.y * delta.y + delta.z * delta.z);
		// A near-zero axis means the difference is either none (w >= 0) or a full turn; the latter
		// is spread over Y by the weight.
		if (sin < 1.0E-7) {
			return delta.w >= 0 ? forearm : forearm.rotateY((float) (-Math.PI * 2 * weight));
		}
		float angle = (float) (2 * Math.atan2(sin, delta.w) * weight);
		return forearm.rotateAxis(angle, (float) (delta.x / sin), (float) (delta.y / sin),
				(float) (delta.z / sin)).normalize();
	}

	/** Flight progress shared with the server-side hammer flight. */
	public static float progress(float time) {
		return HammerFlight.progress(time);
	}

	/** Hammer velocity on arrival, used as the start tangent of the catch spline. */
	public static Vec3 arrivalVelocity(float space) {
		return HammerFlight.arrivalVelocity(space);
	}

	public static HammerMotion.Weapon flight(float time, float space) {
		HammerMotion.Weapon end = contact();
		float t = progress(time);
		// Starting from OFFSET times clamped space, the origin closes in as progress t rises;
		// space .5 at t .5 leaves a quarter of OFFSET, and t 1 lands on the contact pose.
		return new HammerMotion.Weapon(end.origin().m_82549_(HammerFlight.OFFSET.m_82490_(MathCompat.clamp(space, 0F, 1F) * (1 - t))),
				new Quaternionf(end.rotation()).rotateY(-0.24F * (1 - HammerMotion.smooth(t))));
	}

	static HammerMotion.Frame draw(float time, float space) {
		// Time 28 divides flight from catch for the weapon and the right hand alike.
		HammerMotion.Weapon weapon = time < 28 ? flight(time, space) : catchWeapon(time - 28, space);
		Vec3 right = time < 28 ? receivingHand(time) : weapon.point(HammerMotion.RIGHT_GRIP);
		// The support hand moves from SUPPORT_WAIT onto the left grip between 28.75 and 33.5.
		float support = HammerMotion.phase(time, 28.75F, 33.5F);
		Vec3 left = SUPPORT_WAIT.m_165921_(weapon.point(HammerMotion.LEFT_GRIP), support);
		return new HammerMotion.Frame(weapon, right, left,
				HammerMotion.phase(time, 0, 10),
				.75F * HammerMotion.phase(time, 6, 22) + .25F * support,
				HammerMotion.phase(time, 1, 3.5F),
				HammerMotion.phase(time, 0, 6), HammerManifestation.summon(time), true);
	}

	private static Vec3 receivingHand(float time) {
		Vec3 raised = new Vec3(-6.8, 9, -4.4);
		// The hand rises during the first 12 ticks, then reaches CATCH_HAND by 27, before the
		// catch at 28.
		if (time < 12) {
			return new Vec3(-6.4, 11, -3).m_165921_(raised, HammerMotion.phase(time, 0, 12));
		}
		return raised.m_165921_(CATCH_HAND, HammerMotion.phase(time, 12, 27));
	}

	private static HammerMotion.Weapon catchWeapon(float age, float space) {
		// Force ranges from .45 to 1: space 1 pushes the give point to Z -3.8, and space 0 pushes
		// it to about -5.23.
		float force = .45F + .55F * MathCompat.clamp(space, 0F, 1F);
		Vec3 give = new Vec3(-6, 8.8, CATCH_HAND.f_82481_ + 2.6 * force);
		Vec3 low = new Vec3(-4.2, 9.1, -5.4);
		Vec3 v1 = new Vec3(.2, .35, -.08);
		Vec3 v2 = new Vec3(.18, -.06, -.16);
		Vec3 hand;
		float roll;
		float pitch;
		// Each segment ends at the velocity the next one starts with (v1, then v2), and the last
		// one stops at rest. The lengths of 2, 3.5 and 12.5 end at age 18, time 46, which matches
		// tick's cap for phase 1.
		if (age < 2) {
			hand = HammerMotion.hermite(CATCH_HAND, give, arrivalVelocity(space), v1, 2, age);
			roll = HammerMotion.hermite(-30, -43, 0, -4, 2, age);
			pitch = HammerMotion.hermite(8, 12, 0, 1, 2, age);
		} else if (age < 5.5F) {
			hand = HammerMotion.hermite(give, low, v1, v2, 3.5F, age - 2);
			roll = HammerMotion.hermite(-43, -60, -4, 0, 3.5F, age - 2);
			pitch = HammerMotion.hermite(12, 5, 1, -.7F, 3.5F, age - 2);
		} else {
			hand = HammerMotion.hermite(low, REST_HAND, v2, Vec3.f_82478_, 12.5F, age - 5.5F);
			roll = HammerMotion.hermite(-60, -56, 0, 0, 12.5F, age - 5.5F);
			pitch = HammerMotion.hermite(5, 0, -.7F, 0, 12.5F, age - 5.5F);
		}
		return HammerMotion.atRight(hand, roll, pitch);
	}

	public static HammerMotion.CameraAngles camera(HammerManifestation.State appearance) {
		// Age is measured from the catch at 28; a main pulse, less .14 of a later one, is scaled
		// by the effect and mapped to pitch (2.4x) and roll (-.65x).
		float t = appearance.age() - 28;
		float impulse = (HammerMotion.pulse(t, 0, 1.6F, 5.5F)
				- .14F * HammerMotion.pulse(t, 3.5F, 6.5F, 12)) * appearance.effect();
		return new HammerMotion.CameraAngles(2.4F * impulse, -.65F * impulse);
	}

	private HammerFirstPersonMotion() {
	}
}
