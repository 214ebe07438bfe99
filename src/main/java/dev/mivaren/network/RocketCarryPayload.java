/*
 * Reports one entity's rocket carry state, keyed by both a numeric id and a UUID. It holds phase
 * and timing, rounds, loaded and carried flags, and the aiming, camera and assembly values.
 * Shorter constructors fill the trailing fields with defaults, and each chains into a longer one.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record RocketCarryPayload(int entityId, UUID uuid, int phase, int elapsed, int cooldown, int rounds, boolean loaded, boolean carried, int refill, boolean aiming, int aimTicks, boolean shoulder, float cameraBlend, int assemblyTicks, boolean assemblyLoaded, int exitFrom) implements CustomPacketPayload {
	/**
	 * Sets exitFrom to 0.
	 */
	public RocketCarryPayload(int id, UUID uuid, int phase, int elapsed, int cooldown, int rounds, boolean loaded, boolean carried, int refill, boolean aiming, int aimTicks, boolean shoulder, float cameraBlend, int assemblyTicks, boolean assemblyLoaded) { this(id, uuid, phase, elapsed, cooldown, rounds, loaded, carried, refill, aiming, aimTicks, shoulder, cameraBlend, assemblyTicks, assemblyLoaded, 0); }
	/** Leaves the aiming, camera and assembly fields at their defaults. */
	public RocketCarryPayload(int id, UUID uuid, int phase, int elapsed, int cooldown, int rounds, boolean loaded, boolean carried, int refill) { this(id, uuid, phase, elapsed, cooldown, rounds, loaded, carried, refill, false, 0, false, 0, 0, false); }
	/**
	 * Derives the loading fields from phase and elapsed. Rounds is 3, and loaded is true unless
	 * phase is 4 with elapsed below 37. Carried holds only for phase 4 with elapsed from 16 to 36.
	 * For phase 4, elapsed 20 gives loaded false and carried true, while elapsed 40 gives loaded
	 * true and carried false.
	 */
	public RocketCarryPayload(int id, UUID uuid, int phase, int elapsed, int cooldown) { this(id, uuid, phase, elapsed, cooldown, 3, phase != 4 || elapsed >= 37, phase == 4 && elapsed >= 16 && elapsed < 37, 0, false, 0, false, 0, 0, false); }
	/**
	 * Uses a cooldown of 0 and otherwise the derivation above.
	 */
	public RocketCarryPayload(int id, UUID uuid, int phase, int elapsed) { this(id, uuid, phase, elapsed, 0); }
	public static final Type<RocketCarryPayload> TYPE = new Type<>(MivaRen.id("rocket_carry"));
	/**
	 * Rounds, aimTicks, assemblyTicks and exitFrom travel as single bytes read back with
	 * readUnsignedByte, so only 0 to 255 arrive unchanged; a value of 300 is received as 44.
	 */
	public static final StreamCodec<FriendlyByteBuf, RocketCarryPayload> STREAM_CODEC = StreamCodec.of((b,p)-> { b.m_130130_(p.entityId); b.m_130077_(p.uuid); b.m_130130_(p.phase); b.m_130130_(p.elapsed); b.m_130130_(p.cooldown); b.writeByte(p.rounds); b.writeBoolean(p.loaded); b.writeBoolean(p.carried); b.m_130130_(p.refill); b.writeBoolean(p.aiming); b.writeByte(p.aimTicks); b.writeBoolean(p.shoulder); b.writeFloat(p.cameraBlend); b.writeByte(p.assemblyTicks); b.writeBoolean(p.assemblyLoaded); b.writeByte(p.exitFrom); }, b->new RocketCarryPayload(b.m_130242_(), b.m_130259_(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.readUnsignedByte(), b.readBoolean(), b.readBoolean(), b.m_130242_(), b.readBoolean(), b.readUnsignedByte(), b.readBoolean(), b.readFloat(), b.readUnsignedByte(), b.readBoolean(), b.readUnsignedByte()));
	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
