package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;

import net.minecraft.world.phys.Vec3;

/**
 * Aim precision math: speed, mouse sensitivity, scatter, camera offset, and section clipping.
 */
public final class RocketPrecision {
	public static final int SETTLE = 6, ASSEMBLY = 12;

	public static float smooth(float x) {
		x = MathCompat.clamp(x, 0F, 1F);
		return x * x * (3F - 2F * x);
	}

	/** Speed multiplier: 0.75 while carrying, 0.6 while aiming. */
	public static double speed(boolean carrying, boolean aiming) {
		// Non-carrying players always get 1, so no modifier is applied.
		return !carrying ? 1D : aiming ? 0.6D : 0.75D;
	}

	/** Rescales the sensitivity option so the cubed turn rate drops by up to 20% while aiming. */
	public static double mouseSensitivity(double raw, float aim) {
		if (!Double.isFinite(raw) || !Float.isFinite(aim) || aim <= 0F) return raw;
		double scale = 1D - 0.2D * MathCompat.clamp(aim, 0F, 1F);
		// Inverts the sensitivity-to-turn mapping (0.6x+0.2, cubed); the cube root makes the cubed
		// rate scale by exactly scale, e.g. aim 1 gives 0.8.
		return ((raw * 0.6000000238418579D + 0.20000000298023224D)
				* Math.cbrt(scale) - 0.20000000298023224D) / 0.6000000238418579D;
	}

	/**
	 * Spread in degrees: 1.65 unsettled, 0 fully settled.
	 */
	public static double spread(float settled) { return 1.65D * (1F - smooth(settled)); }

	/** Uniform disk sample within the spread cone, taken from two unit samples. */
	public static Vec3 scatter(Vec3 direction, float settled, double radiusSample, double angleSample) {
		Vec3 forward = direction.m_82541_();
		// Switches reference axis near vertical so the cross product does not collapse.
		Vec3 reference = Math.abs(forward.f_82480_) > 0.95D ? new Vec3(1D, 0D, 0D) : new Vec3(0D, 1D, 0D);
		Vec3 right = forward.m_82537_(reference).m_82541_();
		Vec3 up = right.m_82537_(forward).m_82541_();
		double offset = Math.tan(Math.toRadians(spread(settled)))
				* Math.sqrt(MathCompat.clamp(radiusSample, 0D, 1D));
		double angle = angleSample * Math.PI * 2D;
		return forward.m_82549_(right.m_82490_(offset * Math.cos(angle))).m_82549_(up.m_82490_(offset * Math.sin(angle))).m_82541_();
	}

	/** Pure view offset; callers clip it against the world. */
	public static Vec3 cameraOffset(float yaw, float pitch, float blend) {
		blend = MathCompat.clamp(blend, 0F, 1F);
		double y = Math.toRadians(yaw);
		Vec3 look = Vec3.m_82498_(pitch, yaw);
		Vec3 right = new Vec3(-Math.cos(y), 0D, -Math.sin(y));
		// Blend 0 gives 4 blocks behind the eye; blend 1 gives 2.25 behind, 0.65 right and 0.18
		// up.
		return look.m_82490_(-4D + 1.75D * blend).m_82549_(right.m_82490_(0.65D * blend)).m_82520_(0D, 0.18D * blend, 0D);
	}

	/** Fraction of a section above a clip plane that lowers from maximum to minimum as progress rises. */
	public static float section(float progress, float z, float length, float minimum, float maximum) {
		float plane = maximum - (maximum - minimum) * smooth(progress);
		return MathCompat.clamp((z + length - plane) / length, 0F, 1F);
	}

	private RocketPrecision() {}
}
