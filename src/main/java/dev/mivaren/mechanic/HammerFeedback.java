/*
 * Builds and broadcasts the feedback payloads of one swing. Its one-shot flags let the windup
 * (kind 0), the first entity contact (kind 1) and the first surface contact (kind 2 for blocks in
 * either checked tag, 3 otherwise) each go out once, and ridge swings can add up to four rumbles
 * (kind 4). Each payload is kept in a list and sent to players within 32 blocks of its point, up
 * to eight per instance.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.network.HammerFeedbackPayload;
import dev.mivaren.network.HammerSurfacePayload;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Emits one windup, first victim contact and surface contact cue per swing, plus limited ridge rumbles. */
public final class HammerFeedback {
	private static final int CAPACITY = 8;
	private static final AtomicLong ACTION = new AtomicLong();
	/**
	 * Taken from a shared atomic counter, so each instance gets a different action id.
	 */
	private final long action = ACTION.incrementAndGet();
	private final int serial;
	private final boolean ridge;
	private final List<HammerFeedbackPayload> events = new ArrayList<>();
	private boolean swung;
	private boolean entity;
	private boolean surface;
	private boolean kicked;
	private int rumbles;

	public HammerFeedback(boolean ridge, int serial) {
		this.ridge = ridge;
		this.serial = serial;
	}

	/**
	 * Returns a copy, so callers cannot change the recorded list.
	 */
	public List<HammerFeedbackPayload> events() { return List.copyOf(events); }

	public void swing(ServerPlayer p, Vec3 point) {
		if (!swung) {
			swung = true;
			emit(p, 0, point, false);
		}
	}

	public void entity(ServerPlayer p, Vec3 point, boolean head) {
		if (!entity) {
			entity = true;
			emit(p, 1, point, head);
		}
	}

	public void surface(ServerPlayer p, HammerSurfacePayload payload, BlockState state) {
		if (payload.kind() == 0) {
			if (surface) return;
			surface = true;
			boolean stone = state.m_204336_(BlockTags.f_144282_)
					|| state.m_204336_(BlockTags.f_13033_);
			emit(p, stone ? 2 : 3,
					payload.point(), true);
		} else if (ridge && rumbles < 4 && (payload.index() - 1) % 4 == 0) {
			// Ridge segments rumble on every fourth index, at most four times.
			rumbles++;
			emit(p, 4, payload.point(), false);
		}
	}

	private void emit(ServerPlayer p, int kind, Vec3 point, boolean hit) {
		// Events past the eighth are dropped without being recorded or sent.
		if (events.size() >= CAPACITY) return;
		// Only the first event flagged as a hit is marked body.
		boolean body = hit && !kicked;
		if (body) kicked = true;
		// The current list size serves as the event's sequence number, 0 through 7.
		HammerFeedbackPayload payload = new HammerFeedbackPayload(p.m_9236_().m_46472_().m_135782_(),
				p.m_19879_(), serial, action, events.size(), kind, ridge, body, point,
				p.m_9236_().m_46467_());
		events.add(payload);
		PacketDistributor.sendToPlayersNear(p.m_284548_(), null, point.f_82479_, point.f_82480_, point.f_82481_,
				32.0D, payload);
	}
}
