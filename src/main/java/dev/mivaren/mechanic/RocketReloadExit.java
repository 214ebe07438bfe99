package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;

/** Timing for leaving a reload, either back to its start or forward to its end at 50. */
public final class RocketReloadExit {
	/**
	 * Reloads interrupted before 28 rewind unless the magazine is full; otherwise they finish to
	 * 50.
	 */
	public static boolean returning(int start, int rounds) { return start < 28 && rounds < RocketMagazine.CAPACITY; }
	/**
	 * Runs 1.8 timeline units per tick, at least 1 tick; e.g. start 10 returning takes 6 ticks.
	 */
	public static int duration(int start, boolean returning) { return Math.max(1, (int) Math.ceil((returning ? start : 50 - start) / 1.8D)); }

	public static float time(int start, float elapsed, boolean returning) {
		float u = MathCompat.clamp(elapsed / duration(start, returning), 0F, 1F);
		// Smoothstep easing toward 0 or 50.
		u = u * u * (3F - 2F * u);
		return start + ((returning ? 0 : 50) - start) * u;
	}

	/** True when the mark is reached between two timeline positions. */
	public static boolean crossed(float before, float after, float mark) { return before < mark && after >= mark; }

	private RocketReloadExit() {}
}
