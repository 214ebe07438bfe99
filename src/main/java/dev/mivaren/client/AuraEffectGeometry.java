/*
 * Pure curve functions of effect age, each built from a clamped smoothstep. Renderers multiply
 * their opacity or size by these curves, and the constants mark the attack phases that the curves
 * share.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;

public final class AuraEffectGeometry {
	public static final float LIFE = 8, SWING_START = 2.6f, SWING_END = 5.2f, SWING_LIFE = 7.4f;

	private AuraEffectGeometry() {
	}

	public static float smooth(float t) {
		// Clamps t to [0, 1] first, so for example 0.5 gives 0.5, and 2 gives 1.
		t = MathCompat.clamp(t, 0, 1); return t * t * (3 - 2 * t);
	}

	public static float gather(float age) {
		// Rises over the first 1.5 units of age and falls between 2 and 2.8.
		return age < 0 ? 0 : smooth(age / 1.5f) * (1 - smooth((age - 2f) / .8f));
	}

	public static float swing(float age) {
		// Stays at zero until 2.6, is full by 3.25 and falls from 5 to 7.4, which matches
		// SWING_LIFE.
		return age < SWING_START ? 0 : smooth((age - SWING_START) / .65f) * (1 - smooth((age - 5f) / 2.4f));
	}

	public static float peak(float age) {
		return smooth((age - SWING_START) / .8f) * (1 - smooth((age - 4.4f) / 1.2f));
	}

	public static float body(float age, float fraction) {
		float u = MathCompat.clamp(fraction, 0, 1); float reveal = smooth(u), dissolve = 4.4f + .8f * u;
		return swing(age) * (.2f + .8f * reveal) * (1 - smooth((age - dissolve) / 1.6f));
	}

	public static float sampleAge(float age, float fraction) {
		// Maps a position along the trail to an age between SWING_START and the clamped age: age 4
		// at fraction 0.5 gives 2.6 + 1.4 × 0.5 = 3.3.
		return SWING_START + (MathCompat.clamp(age, SWING_START, SWING_END) - SWING_START) * MathCompat.clamp(fraction, 0, 1);
	}

	public static float taper(float fraction) {
		// Zero at both ends and 1 at the middle; the 0.65 power widens the middle.
		return (float) Math.pow(Math.max(0, Math.sin(Math.PI * MathCompat.clamp(fraction, 0, 1))), .65);
	}
	public static float impact(float age) {
		return age < 0 || age >= LIFE ? 0 : 1 - smooth(age / LIFE);
	}
	public static float contactFlash(float age) {
		return age < 0 ? 0 : 1 - smooth(age / 2.4f);
	}
	public static float contactRays(float age) {
		return age < 0 ? 0 : 1 - smooth((age - .5f) / 3.2f);
	}
	public static float contactFragments(float age) {
		return age < 0 ? 0 : smooth(age / .45f) * (1 - smooth((age - 1) / 5.2f));
	}
	public static float contactTravel(float age) {
		return .07f + .56f * smooth(age / 6.2f);
	}
	public static float unit(long value) {
		// Mixes the bits and keeps the low 16, giving a repeatable value in [0, 1] for a seed.
		long n = (value ^ (value >>> 16)) * 0x45D9F3BL; return (n & 0xFFFFL) / 65535f;
	}
	public static int accent(int variant, int index) {
		// floorMod keeps negative sums in range, so -1 selects the last of the four colours.
		return switch (Math.floorMod(variant + index, 4)) {
			case 0 -> 0xED49FF; case 1 -> 0x9469FF; case 2 -> 0x4BEDD9; default -> 0xFFBE62;
		};
	}
}
