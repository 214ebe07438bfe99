/*
 * Holds Graviton's tuning constants and stateless rule functions that turn ages, tick counters,
 * charge and flags into phases, damage, movement limits and yes/no decisions. Every method depends
 * only on its arguments, so any running counter, such as compression, passive charge or hover
 * charge, has to be kept by the caller and passed back in on the next tick.
 */
package dev.mivaren.mechanic;

import java.util.UUID;

/** Pure Graviton timing and rule calculations. */
public final class GravitonBalance {
	public static final int PULL_END_TICK = 40;
	public static final int LIFT_END_TICK = 64;
	public static final int SLAM_TICK = 65;
	public static final int END_BURST_TICK = 78;
	public static final int VISUAL_DURATION_TICKS = 90;
	public static final int MAX_LIFETIME_TICKS = 116;
	public static final int SLAM_TIMEOUT_TICKS = 24;
	public static final int RELOCATE_FIRST_TICK = 8;
	public static final int RELOCATE_LAST_TICK = 32;
	public static final int RELOCATE_DURATION_TICKS = 8;
	public static final int MAX_COMPRESSION_TICKS = 60;
	public static final int HOVER_CHARGE_TICKS = 24;
	public static final int CORE_MAX_CHARGE = 100;
	public static final int CORE_COOLDOWN_TICKS = 300;
	public static final int PASSIVE_CHARGE_INTERVAL_TICKS = 8;
	public static final int HUD_MAX_WIDTH = 120;
	public static final int HUD_MAX_HEIGHT = 38;
	public static final double RADIUS = 9.0D;
	public static final double RELEASE_RADIUS = 11.0D;
	public static final double MAX_RELOCATE_HORIZONTAL = 6.0D;
	public static final double MAX_RELOCATE_VERTICAL = 2.0D;
	public static final float MIN_SLAM_DAMAGE = 12.0F;
	public static final float MAX_SLAM_DAMAGE = 22.0F;
	public static final float RESISTANT_SLAM_DAMAGE = 10.0F;

	public static final int PHASE_PULL = 0;
	public static final int PHASE_LIFT = 1;
	public static final int PHASE_SLAM = 2;
	public static final int PHASE_FINISH = 3;

	private GravitonBalance() {
	}

	/**
	 * Ages up to 40 give PULL, 41-64 LIFT, 65-89 SLAM and 90 onward FINISH; age 64 is still LIFT,
	 * while 65, which equals SLAM_TICK, is SLAM.
	 */
	public static int phase(int age) {
		if (age <= PULL_END_TICK) {
			return PHASE_PULL;
		}
		if (age <= LIFT_END_TICK) {
			return PHASE_LIFT;
		}
		return age < VISUAL_DURATION_TICKS ? PHASE_SLAM : PHASE_FINISH;
	}

	public static boolean canRelocate(int age, boolean alreadyUsed) {
		return !alreadyUsed && age >= RELOCATE_FIRST_TICK && age <= RELOCATE_LAST_TICK;
	}

	/** Returns 0-1 progression through the eight-tick relocation window. */
	public static double relocationProgress(int age, int startAge) {
		// A negative start age means no relocation is running, so the move is reported as already
		// complete.
		if (startAge < 0) {
			return 1.0D;
		}
		// For example age 12 with start 8 gives 4 / 8 = 0.5; every age from start + 8 onward stays
		// at 1.
		return clamp((age - startAge) / (double) RELOCATE_DURATION_TICKS, 0.0D, 1.0D);
	}

	/** Adds one tick of compression while targets are controlled, up to the maximum. */
	public static int advanceCompression(int ticks, boolean controlled) {
		// Uncontrolled ticks keep the count instead of resetting it, so compression built up
		// earlier is not lost.
		return controlled ? Math.min(MAX_COMPRESSION_TICKS, ticks + 1) : ticks;
	}

	/** Normal targets receive 12-22 damage scaled by compression; Resistant targets receive the reduced fixed value. */
	public static float slamDamage(int controlledTicks, boolean resistant) {
		if (resistant) {
			return RESISTANT_SLAM_DAMAGE;
		}
		// With 30 controlled ticks progress is 0.5 and damage is 12 + 10 * 0.5 = 17; 60 or more
		// ticks give the full 22.
		float progress = (float) clamp(controlledTicks / (double) MAX_COMPRESSION_TICKS, 0.0D, 1.0D);
		return MIN_SLAM_DAMAGE + (MAX_SLAM_DAMAGE - MIN_SLAM_DAMAGE) * progress;
	}

	public static double clampHorizontalComponent(double component, double length) {
		// Scales one component so the horizontal length is at most 6; with length 8 a component of
		// 4 becomes 4 * 6 / 8 = 3, and passing both components with the same length keeps the
		// direction.
		return length <= MAX_RELOCATE_HORIZONTAL || length <= 1.0E-9D ? component : component * MAX_RELOCATE_HORIZONTAL / length;
	}

	public static double clampVertical(double delta) {
		return clamp(delta, -MAX_RELOCATE_VERTICAL, MAX_RELOCATE_VERTICAL);
	}

	/** Adds one passive charge every eight player ticks, up to the core's capacity. */
	public static int passiveChargeAfterTick(int charge, int playerTick) {
		// Tick 0 and every multiple of 8 add one charge, so ticks 8 and 16 each add one while tick
		// 12 adds nothing.
		return playerTick % PASSIVE_CHARGE_INTERVAL_TICKS == 0 ? Math.min(CORE_MAX_CHARGE, charge + 1) : charge;
	}

	public static int advanceHoverCharge(int ticks, boolean held, boolean usable) {
		// Releasing the input or losing usability resets the count to 0 instead of pausing it.
		return held && usable ? Math.min(HOVER_CHARGE_TICKS, ticks + 1) : 0;
	}

	public static boolean canClaimController(UUID existingController, UUID requestingField) {
		return existingController == null || existingController.equals(requestingField);
	}

	public static boolean shouldAttemptImpact(boolean alreadyAttempted, boolean targetValid) {
		return !alreadyAttempted && targetValid;
	}

	public static boolean shouldApplyImpactEffects(boolean hurtAccepted) {
		return hurtAccepted;
	}

	public static boolean canDeployField(boolean fullSet, int charge, int cooldown, boolean fieldAlreadyActive) {
		return fullSet && charge >= CORE_MAX_CHARGE && cooldown <= 0 && !fieldAlreadyActive;
	}

	/** Gravity collapse damage is not scaled by the fracture multiplier. */
	public static float fractureAdjustedDamage(float damage, boolean gravityCollapseSource, float fractureMultiplier) {
		return gravityCollapseSource ? damage : damage * fractureMultiplier;
	}

	/** Returns fall height to grant after compensating for controlled Y movement. */
	public static float compensatedFallDistance(float distance, float addedHeight, float preservedFall, boolean creditValid) {
		// Example: distance 10 after 4 blocks of added height with 3 preserved gives max(3, max(0,
		// 6)) = 6; without valid credit the raw distance is kept.
		return creditValid ? Math.max(preservedFall, Math.max(0.0F, distance - addedHeight)) : distance;
	}

	public static int clientParticleBudget(int quality) {
		return quality <= 0 ? 12 : quality == 1 ? 28 : 48;
	}

	public static boolean isNewPressSequence(int incoming, Integer previous) {
		// Compares by subtraction so order still holds when the sequence wraps around the int
		// range: previous Integer.MAX_VALUE and incoming Integer.MIN_VALUE differ by 1, which
		// counts as new, while equal numbers are rejected.
		return previous == null || incoming - previous > 0;
	}

	public static boolean isFieldAlive(int age, boolean ownerValid, boolean allImpactsResolved) {
		// Once the 90-tick visual ends the field stays alive only while some impact is unresolved,
		// and never at tick 116 or later or after the owner becomes invalid.
		return ownerValid && age < MAX_LIFETIME_TICKS && (age < VISUAL_DURATION_TICKS || !allImpactsResolved);
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}
}
