/*
 * Holds the rocket's flight law as constants and pure functions. A rocket travels at 1.65 per step
 * up to 128 blocks, with a downward pull that fades in between 20 and 30 blocks travelled. step()
 * trims the final move so the path ends exactly at the range.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;

import net.minecraft.world.phys.Vec3;

/** Rocket flight law: range-capped steps with a gravity drop that ramps in after a set distance. */
public final class RocketFlight {
	public static final double SPEED = 1.65D, RANGE = 128D;
	public static final int MAX_TICKS = 120;
	private static final double DROP_START = 20D, DROP_RAMP = 10D, GRAVITY = 0.0035D;

	public static double gravity(double travelled) {
		// Smoothstep ramp: at 25 blocks t is 0.5, so the pull is 0.00175; below 20 it is 0 and
		// beyond 30 it is the full 0.0035.
		double t = MathCompat.clamp((travelled - DROP_START) / DROP_RAMP, 0D, 1D);
		return GRAVITY * t * t * (3D - 2D * t);
	}

	public static Vec3 velocity(Vec3 current, double travelled) { return current.m_82520_(0D, -gravity(travelled), 0D); }

	public static Vec3 step(Vec3 velocity, double travelled) {
		double length = velocity.m_82553_(), remaining = Math.max(0D, RANGE - travelled);
		if (remaining == 0D) return Vec3.f_82478_;
		// At 127 blocks travelled, a 1.65-long step is scaled down to length 1; a zero-length
		// velocity is returned as is.
		return length > remaining && length > 0D ? velocity.m_82490_(remaining / length) : velocity;
	}

	public static boolean exhausted(double travelled) { return travelled >= RANGE - 1.0E-7D; }

	/**
	 * Fades from 1 at 120 blocks to 0 at 128.
	 */
	public static float exhaust(double travelled) { return (float) MathCompat.clamp((RANGE - travelled) / 8D, 0D, 1D); }

	private RocketFlight() {}
}
