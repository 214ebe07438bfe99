/*
 * Runs the Graviton hover: holding the input with the full set charges for the configured number
 * of ticks, then the player floats 1.2 blocks above ground found by downward ray casts, rising
 * toward higher ground ahead. The server keeps a HoverState per player UUID, resets fall distance
 * and applies any pending fall damage on each hover tick, and stores an active flag on the
 * chestplate. The client reads that flag and runs the same height and motion code on its own
 * MotionState to predict movement. Only setInput creates server state, so tick does nothing for a
 * player until it has been called.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.component.ItemData;
import dev.mivaren.config.AegisConfig;
import dev.mivaren.registry.ModDataComponents;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server owns the validated Graviton hover. The client only predicts the local motion using
 * the same movement rules.
 */
public final class GravityHoverManager {
	public static final int CHARGE_TICKS = GravitonBalance.HOVER_CHARGE_TICKS;
	private static final double SCAN_DEPTH = 6.0D;
	private static final double MAX_AUTOMATIC_STEP = 1.05D;
	private static final double HOVER_HEIGHT = 1.2D;
	private static final double HOVER_SPEED_BONUS = 1.1D;
	/**
	 * Server-side hover state per player; an entry exists from a held input in setInput until the
	 * next stop.
	 */
	private static final Map<UUID, HoverState> STATES = new HashMap<>();
	private static final Map<UUID, MotionState> CLIENT_MOTION = new HashMap<>();
	/**
	 * Prediction counters for the client, shared by all players there and read back by chargeTicks
	 * and hasGround on that side.
	 */
	private static int clientChargeTicks;
	private static boolean clientHasGround;

	private GravityHoverManager() {
	}

	public static void setInput(ServerPlayer player, boolean held) {
		if (!held || !GravitonSet.hasFullSet(player)) {
			stop(player);
			return;
		}
		STATES.computeIfAbsent(player.m_20148_(), ignored -> new HoverState()).held = true;
	}

	public static void tick(ServerPlayer player) {
		HoverState state = STATES.get(player.m_20148_());
		if (state == null) {
			setVisualState(player, false);
			return;
		}
		// Releasing the input or entering a state where hovering is not allowed ends the hover and
		// discards all charge progress.
		if (!state.held || !canUse(player)) {
			stop(player);
			return;
		}
		if (!state.active) {
			state.chargeTicks = Math.min(chargeDurationTicks(), state.chargeTicks + 1);
			if (state.chargeTicks < chargeDurationTicks()) {
				setVisualState(player, false);
				return;
			}
			// With no ground in reach at full charge, the free fall is recorded and the charge is
			// held one tick short, so the next tick retries activation instead of starting over.
			if (groundHeight(player) == null) {
				state.beginFreeFall(player);
				state.chargeTicks = chargeDurationTicks() - 1;
				return;
			}
			state.active = true;
		}
		Double ground = desiredGroundHeight(player, player.f_20900_, player.f_20902_);
		// Losing the ground while active keeps the hover flagged but lets the player fall;
		// clearing the anchor makes the next ground contact restart smoothing from the player's
		// current Y.
		if (ground == null) {
			state.beginFreeFall(player);
			state.motion.clearVerticalAnchor();
			setVisualState(player, true);
			return;
		}
		// The fall distance is measured before the hover motion moves the player. A drop that
		// lands on the hover height then still deals fall damage, and each hover tick ends the
		// fall, so bobbing and descents do not add up.
		float fallImpactDistance = state.fallImpactDistance(player, ground + HOVER_HEIGHT);
		applyHoverMotion(player, ground, player.f_20900_, player.f_20902_, player.m_20142_(), state.motion);
		state.finishFreeFall(player, fallImpactDistance);
		setVisualState(player, true);
	}

	public static void clientTick(Player player, boolean jumpStillHeld, float strafeInput, float forwardInput,
			boolean sprintRequested) {
		boolean canPredict = jumpStillHeld && GravitonSet.hasFullSet(player) && player.m_6084_()
				&& !player.m_5833_() && !player.m_20159_() && !player.m_21255_()
				&& !player.m_20069_() && !player.m_20077_();
		if (!canPredict) {
			CLIENT_MOTION.remove(player.m_20148_());
			clientChargeTicks = 0;
			clientHasGround = false;
			return;
		}
		Double ground = desiredGroundHeight(player, strafeInput, forwardInput);
		clientHasGround = ground != null;
		// The active flag stored on the chestplate pins the predicted charge at full; otherwise
		// the charge rises only over ground and stays below full in the air.
		if (isActive(player)) {
			clientChargeTicks = chargeDurationTicks();
		} else if (ground != null) {
			clientChargeTicks = Math.min(chargeDurationTicks(), clientChargeTicks + 1);
		} else {
			clientChargeTicks = Math.min(clientChargeTicks, chargeDurationTicks() - 1);
		}
		// Motion is predicted only once the server has set the active flag, so the client never
		// starts a hover by itself.
		if (!isActive(player)) {
			CLIENT_MOTION.remove(player.m_20148_());
			return;
		}
		if (ground != null) {
			MotionState motion = CLIENT_MOTION.computeIfAbsent(player.m_20148_(), ignored -> new MotionState());
			applyHoverMotion(player, ground, strafeInput, forwardInput, sprintRequested, motion);
		}
	}

	public static boolean isActive(Player player) {
		ItemStack core = GravitonSet.core(player);
		return GravitonSet.hasFullSet(player)
				&& ItemData.getOrDefault(core, ModDataComponents.GRAVITY_HOVER_ACTIVE.get(), 0) != 0;
	}

	public static int chargeTicks(Player player) {
		// On the client this returns the shared prediction counter; on the server it reads the
		// player's state, or 0 when there is none.
		if (player.m_9236_().f_46443_) {
			return Mth.m_14045_(clientChargeTicks, 0, chargeDurationTicks());
		}
		HoverState state = STATES.get(player.m_20148_());
		return state == null ? 0 : Mth.m_14045_(state.chargeTicks, 0, chargeDurationTicks());
	}

	public static int chargeDurationTicks() {
		return AegisConfig.gravitonHoverActivationTicks();
	}

	public static boolean hasGround(Player player) {
		if (player.m_9236_().f_46443_) {
			return clientHasGround;
		}
		return desiredGroundHeight(player, player.f_20900_, player.f_20902_) != null;
	}

	public static void remove(ServerPlayer player) {
		stop(player);
	}

	public static void clear() {
		STATES.clear();
		CLIENT_MOTION.clear();
		clientChargeTicks = 0;
		clientHasGround = false;
	}

	private static boolean canUse(ServerPlayer player) {
		return GravitonSet.hasFullSet(player) && player.m_6084_() && !player.m_5833_() && !player.m_20159_()
				&& !player.m_21255_() && !player.m_20069_() && !player.m_20077_();
	}

	private static Double groundHeight(Player player) {
		return groundHeight(player, player.m_20182_());
	}

	private static Double groundHeight(Player player, Vec3 samplePosition) {
		// Casts from 1.65 above the player's feet down 6 blocks, so ground up to 4.35 below the
		// feet is found; fluids are ignored and a miss gives null.
		Vec3 start = new Vec3(samplePosition.f_82479_, player.m_20186_() + 1.65D, samplePosition.f_82481_);
		Vec3 end = start.m_82492_(0.0D, SCAN_DEPTH, 0.0D);
		BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player));
		return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_().f_82480_ : null;
	}

	private static Double desiredGroundHeight(Player player, float strafeInput, float forwardInput) {
		Double current = groundHeight(player);
		if (current == null) {
			return null;
		}
		Vec3 direction = horizontalDirection(player, strafeInput, forwardInput);
		if (direction.m_82556_() < 1.0E-6D) {
			return current;
		}
		double selected = current;
		// Example: with current ground 64, ground 65 at 0.75 (a rise of 1.0) is selected and 66.5
		// at 1.35 (a rise of 2.5) is skipped, giving 65; a rise over 1.05 at 0.75 returns 64 at
		// once.
		for (double distance : new double[]{0.75D, 1.35D, 2.0D}) {
			Double ahead = groundHeight(player, player.m_20182_().m_82549_(direction.m_82490_(distance)));
			if (ahead != null && ahead - current > MAX_AUTOMATIC_STEP) {
				// A step too high right in front keeps the current ground height.
				if (distance < 1.0D) {
					return current;
				}
			} else if (ahead != null && ahead > selected) {
				selected = ahead;
			}
		}
		return selected;
	}

	private static void applyHoverMotion(Player player, double ground, float strafeInput, float forwardInput,
			boolean sprintRequested, MotionState state) {
		double desiredBaseY = ground + HOVER_HEIGHT;
		if (Double.isNaN(state.smoothedBaseY)) {
			state.smoothedBaseY = player.m_20186_();
		}

		double terrainDifference = desiredBaseY - state.smoothedBaseY;
		double dropDepth = Math.max(0.0D, -terrainDifference);
		// Drops deeper than 1.5 snap the base down at once; smaller changes move it at most 0.12
		// up or 0.15 down per tick, so a target 1 block above 65.2 moves it to 65.32.
		if (dropDepth > 1.5D) {
			state.smoothedBaseY = desiredBaseY;
		} else {
			// Follow compact terrain steps without letting one bad hit move the body instantly.
			state.smoothedBaseY += Mth.m_14008_(terrainDifference, -0.15D, 0.12D);
		}
		// A bob of up to 0.08 blocks; the entity id shifts its phase so that different players bob
		// out of step.
		double bob = Math.sin((player.f_19797_ + player.m_19879_() * 7.0D) * 0.075D) * 0.08D;
		double targetY = state.smoothedBaseY + bob;
		double difference = targetY - player.m_20186_();
		double remainingDrop = Math.max(0.0D, player.m_20186_() - targetY);
		// Vertical speed is 46% of the gap, capped at 0.135 when rising; the descent cap widens
		// with the remaining drop, so 2 blocks above the target allows -0.23 per tick instead of
		// -0.15.
		double descentLimit = remainingDrop > 3.0D ? -0.32D : remainingDrop > 1.25D ? -0.23D : -0.15D;
		double vertical = Mth.m_14008_(difference * 0.46D, descentLimit, 0.135D);
		Vec3 direction = horizontalDirection(player, strafeInput, forwardInput);
		double horizontalX = 0.0D;
		double horizontalZ = 0.0D;
		double inputLength = Math.min(1.0D, Math.sqrt((double) strafeInput * strafeInput
				+ (double) forwardInput * forwardInput));
		if (inputLength > 0.001D) {
			// Base speed is the player's speed value times 2.15 times 1.1, about 2.37 times that
			// value.
			double speed = player.m_6113_() * 2.15D * HOVER_SPEED_BONUS;
			if (sprintRequested && !player.m_20142_()) {
				// Sprint requested while not flagged as sprinting: apply a 30% speed increase.
				speed *= 1.3D;
			}
			horizontalX = direction.f_82479_ * speed * inputLength;
			horizontalZ = direction.f_82481_ * speed * inputLength;
		}
		Vec3 previous = player.m_20184_();
		// Horizontal velocity moves 32% of the way to the target per tick with input and 20%
		// without, so motion eases out instead of stopping dead; vertical velocity is set
		// outright.
		double horizontalBlend = inputLength > 0.001D ? 0.32D : 0.20D;
		player.m_20334_(Mth.m_14139_(horizontalBlend, previous.f_82479_, horizontalX), vertical,
				Mth.m_14139_(horizontalBlend, previous.f_82481_, horizontalZ));
	}

	private static Vec3 horizontalDirection(Player player, float strafeInput, float forwardInput) {
		double inputLength = Math.sqrt((double) strafeInput * strafeInput + (double) forwardInput * forwardInput);
		if (inputLength < 0.001D) {
			return Vec3.f_82478_;
		}
		// Input is rotated by the player's yaw, converted from degrees to radians; yaw 0 with only
		// forward input gives (0, 0, 1).
		double normalization = inputLength > 1.0D ? 1.0D / inputLength : 1.0D;
		double strafe = strafeInput * normalization;
		double forward = forwardInput * normalization;
		double yaw = player.m_146908_() * 0.017453292F;
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		return new Vec3(strafe * cos - forward * sin, 0.0D, forward * cos + strafe * sin).m_82541_();
	}

	private static void stop(ServerPlayer player) {
		STATES.remove(player.m_20148_());
		setVisualState(player, false);
	}

	private static void setVisualState(ServerPlayer player, boolean active) {
		ItemStack core = GravitonSet.core(player);
		// Skips players without a Graviton chestplate, and writes only when the flag changes, so
		// the stack is not rewritten every tick.
		if (core.m_41619_() || !GravitonSet.hasChestplate(player)) {
			return;
		}
		int value = active ? 1 : 0;
		if (ItemData.getOrDefault(core, ModDataComponents.GRAVITY_HOVER_ACTIVE.get(), 0) != value) {
			ItemData.set(core, ModDataComponents.GRAVITY_HOVER_ACTIVE.get(), value);
		}
	}

	private static final class HoverState {
		private int chargeTicks;
		private boolean held;
		private boolean active;
		/** Estimated world Y from which the current free fall started. */
		private double fallOriginY = Double.NaN;
		private float capturedFallDistance;
		private final MotionState motion = new MotionState();

		private void beginFreeFall(Player player) {
			if (Double.isNaN(fallOriginY)) {
				// The origin is fixed on the first free-fall tick and includes the distance
				// already fallen, so later calls do not move it.
				fallOriginY = player.m_20186_() + Math.max(0.0F, player.f_19789_);
			}
			capturedFallDistance = Math.max(capturedFallDistance, player.f_19789_);
		}

		private float fallImpactDistance(Player player, double hoverY) {
			// Takes the largest of the stored, current and origin-based distances; origin 80 with
			// hover height 66.2 gives 13.8.
			float distance = Math.max(capturedFallDistance, player.f_19789_);
			if (!Double.isNaN(fallOriginY)) {
				// Count the full drop from the fall origin down to the hover height.
				distance = Math.max(distance, (float) Math.max(0.0D, fallOriginY - hoverY));
			}
			return distance;
		}

		private void finishFreeFall(ServerPlayer player, float distance) {
			clearFall();
			// Fall distance is zeroed on every call, and damage is applied only when the measured
			// distance is above 3 blocks.
			player.f_19789_ = 0.0F;
			if (distance > 3.0F) {
				player.m_142535_(distance, 1.0F, player.m_269291_().m_268989_());
			}
		}

		private void clearFall() {
			fallOriginY = Double.NaN;
			capturedFallDistance = 0.0F;
		}
	}

	private static final class MotionState {
		private double smoothedBaseY = Double.NaN;

		private void clearVerticalAnchor() {
			smoothedBaseY = Double.NaN;
		}
	}
}
