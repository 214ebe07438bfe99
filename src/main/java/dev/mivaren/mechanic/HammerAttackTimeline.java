package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;

/** Source of truth for the ordered wind-up, strike, recovery, and recall phases. */
public final class HammerAttackTimeline {
	public static final int WINDUP_END = 8;
	public static final int CONTACT = 11;
	public static final int FOLLOW_END = 13;
	public static final int END = 24;

	private HammerAttackTimeline() {}

	public enum Stage { WINDUP, STRIKE, RECOVER, READY }

	/**
	 * Ages 0-7 wind up, 8-12 strike, 13-23 recover, 24 and beyond ready.
	 */
	public static Stage stage(float age) {
		return age < WINDUP_END ? Stage.WINDUP
				: age < FOLLOW_END ? Stage.STRIKE
				: age < END ? Stage.RECOVER : Stage.READY;
	}

	/** Once the wind-up ends, the hammer can no longer be aborted into recall. */
	public static boolean canCancel(int age) { return age < WINDUP_END; }

	/**
	 * Encodes an age as a negative source: age 0 gives -1, age 24 gives -25, reversed by
	 * recalledAge.
	 */
	public static int recallSource(int age) { return -1 - MathCompat.clamp(age, 0, END); }

	public static float recalledAge(int source) { return MathCompat.clamp(-1 - source, 0, END); }

	/**
	 * Hold recalls use -100 down to -140, apart from the -1..-25 attack range so isHoldRecall can
	 * tell them apart.
	 */
	public static int holdRecall(int age) { return -100 - MathCompat.clamp(age, 0, 40); }

	public static boolean isHoldRecall(int source) { return source <= -100 && source > -1000; }

	public static int recalledHoldAge(int source) { return MathCompat.clamp(-100 - source, 0, 40); }
}
