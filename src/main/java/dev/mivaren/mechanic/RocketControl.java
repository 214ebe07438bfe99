/*
 * Tracks each player's aim and shoulder-view state from client packets and turns it into a
 * movement speed modifier. input() accepts a packet only while the player may carry the launcher
 * and only if its sequence is newer than the last one. aiming() and shoulder() lapse once no input
 * has arrived for more than 8 level-time units. tick() advances the settle counter while aiming
 * and wipes everything once the player no longer holds the launcher. movement() runs after both
 * and keeps the speed modifier matched to the current state.
 */
package dev.mivaren.mechanic;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.AttributesCompat;
import dev.mivaren.network.RocketControlPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** Server-authoritative aim, shoulder view, and movement state for the carried launcher. */
public final class RocketControl {
	public static final ResourceLocation SPEED = MivaRen.id("rocket_carry_speed");
	/**
	 * Per-player state keyed by id; an entry is created on the first accepted packet and removed
	 * only by clear.
	 */
	private static final Map<UUID, State> STATES = new HashMap<>();

	/**
	 * sequence starts at -1 so any non-negative first sequence is accepted; input holds the level
	 * time of the last accepted packet; ticks climbs to 6 while aiming.
	 */
	private static final class State {
		boolean held, shoulder;
		float blend;
		int ticks, sequence = -1;
		long input;
	}

	public static void input(ServerPlayer player, RocketControlPayload packet) {
		if (!packet.valid() || !RocketCarry.ownsHands(player) || !RocketCarry.eligible(player)) return;
		State state = STATES.computeIfAbsent(player.m_20148_(), id -> new State());
		// Sequences must strictly increase: after 5 is accepted, a repeated 5 or a late 4 is
		// ignored.
		if (packet.sequence() <= state.sequence) return;
		// Aim and view are captured before the update so a sync is sent only when one of them
		// actually changes.
		boolean before = aiming(player), view = state.shoulder;
		state.sequence = packet.sequence();
		state.input = player.m_9236_().m_46467_();
		state.held = packet.aim() && RocketCarry.ready(player);
		state.shoulder = packet.shoulder();
		state.blend = packet.shoulder() ? packet.cameraBlend() : 0;
		if (!state.held) state.ticks = 0;
		movement(player);
		if (before != aiming(player) || view != state.shoulder) RocketCarry.sync(player);
	}

	public static boolean aiming(ServerPlayer player) {
		State state = STATES.get(player.m_20148_());
		// The hold expires without a new packet: input taken at time 100 still aims at 108 but not
		// at 109.
		return state != null && state.held && RocketCarry.ready(player) && player.m_9236_().m_46467_() - state.input <= 8;
	}

	/**
	 * state is read only after aiming() returns true, which already proves the entry exists.
	 */
	public static int ticks(ServerPlayer player) { State state = STATES.get(player.m_20148_()); return aiming(player) ? state.ticks : 0; }

	public static boolean shoulder(ServerPlayer player) {
		State state = STATES.get(player.m_20148_());
		return state != null && state.shoulder && player.m_9236_().m_46467_() - state.input <= 8;
	}

	public static float blend(ServerPlayer player) {
		State state = STATES.get(player.m_20148_());
		return shoulder(player) ? state.blend : 0;
	}

	public static Vec3 target(ServerPlayer player) {
		return RocketTrace.viewTarget(player, player.m_146892_(), player.m_146908_(), player.m_146909_(), shoulder(player), blend(player));
	}

	public static void tick(ServerPlayer player) {
		if (!RocketCarry.ownsHands(player)) { clear(player); return; }
		State state = STATES.get(player.m_20148_());
		if (state != null) {
			int old = state.ticks;
			// The counter rises by one per tick and stops at 6. Dropping held when aiming lapses
			// means only a fresh packet can resume aiming.
			if (aiming(player)) state.ticks = Math.min(6, state.ticks + 1);
			else { state.ticks = 0; state.held = false; }
			// Syncs only on reaching an end of the range: 5 to 6 or 3 to 0 syncs, 2 to 3 does not.
			if (old != state.ticks && (state.ticks == 0 || state.ticks == 6)) RocketCarry.sync(player);
		}
		movement(player);
	}

	private static void movement(ServerPlayer player) {
		boolean carry = RocketCarry.ownsHands(player) && RocketCarry.eligible(player), aim = aiming(player);
		AttributeInstance attr = player.m_21051_(Attributes.f_22279_);
		if (attr == null) return;
		// The modifier amount is the multiplier minus one: carrying and aiming gives 0.6, so -0.4
		// under MULTIPLY_TOTAL; not carrying gives 0 and no modifier.
		double value = RocketPrecision.speed(carry, aim) - 1;
		AttributeModifier current = attr.m_22111_(AttributesCompat.uuid(SPEED));
		// An existing modifier with a different amount is removed, and a new one with the current
		// amount is added below.
		if (current != null && Math.abs(current.m_22218_() - value) > 1.0E-8) { attr.m_22120_(AttributesCompat.uuid(SPEED)); current = null; }
		if (value != 0 && current == null)
			attr.m_22118_(AttributesCompat.modifier(SPEED, value, AttributeModifier.Operation.MULTIPLY_TOTAL));
		if (aim) player.m_6858_(false);
	}

	/**
	 * Drops the state and strips the speed modifier so nothing lingers after the launcher is put
	 * away.
	 */
	public static void clear(ServerPlayer player) {
		STATES.remove(player.m_20148_());
		AttributeInstance attr = player.m_21051_(Attributes.f_22279_);
		if (attr != null) attr.m_22120_(AttributesCompat.uuid(SPEED));
	}

	public static void clear() { STATES.clear(); }

	private RocketControl() {}
}
