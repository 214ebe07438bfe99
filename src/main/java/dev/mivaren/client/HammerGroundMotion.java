/*
 * Timing curves for the ground effects; LIFE is the 16-tick span after which render stops drawing
 * an event.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.mechanic.HammerRubbleLayout;

/** Ground-rupture timing helpers. */
public final class HammerGroundMotion {
	public static final float LIFE = 16;

	public static float smooth(float x) { x = MathCompat.clamp(x, 0, 1); return x * x * (3 - 2 * x); }

	public static float rise(float age) { return HammerRubbleLayout.rise(age); }

	public static float trace(float age) {
		// Rises to full by age 0.65, then fades to 0 over the next 3.6.
		return smooth(age / 0.65F) * (1 - smooth((age - 0.65F) / 3.6F));
	}

	public static double unit(long seed) { return HammerRubbleLayout.unit(seed); }

	private HammerGroundMotion() {}
}
