/*
 * Record of one entity's command state that crosses the network as a single packet. STREAM_CODEC
 * writes each component in declaration order and its reader lambda rebuilds them in the same
 * order, so the two halves must change together. The shorter constructors chain into longer ones
 * and fill in defaults; the thirteen-argument form derives the three bit masks from remaining and
 * commandStart. valid() is a separate check a receiver can run on a decoded value, because the
 * codec itself rejects no input.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record CommanderStatePayload(
		int entityId,
		int remaining,
		boolean compact,
		int revision,
		long commandStart,
		boolean primary,
		int recovery,
		int orderRecovery,
		int queued,
		Vec3 anchor,
		float yaw,
		ResourceLocation dimension,
		long serverTime,
		int presentMask,
		int readyMask,
		int orderMask
) implements CustomPacketPayload {
	/**
	 * Chains to the six-argument form with commandStart -1, the lowest value valid() accepts, and
	 * primary set to true.
	 */
	public CommanderStatePayload(int entityId, int remaining, boolean compact, int revision) { this(entityId, remaining, compact, revision, -1L, true); }

	public CommanderStatePayload(int entityId, int remaining, boolean compact, int revision, long commandStart, boolean primary) {
		// Fills in zero recovery, order recovery and queued, the anchor Vec3.f_82478_, yaw 0, the
		// dimension taken from Level.f_46428_ and serverTime -1, then lets the next constructor
		// derive the masks.
		this(entityId, remaining, compact, revision, commandStart, primary, 0, 0, 0, Vec3.f_82478_, 0F, Level.f_46428_.m_135782_(), -1L);
	}

	public CommanderStatePayload(
			int entityId,
			int remaining,
			boolean compact,
			int revision,
			long commandStart,
			boolean primary,
			int recovery,
			int orderRecovery,
			int queued,
			Vec3 anchor,
			float yaw,
			ResourceLocation dimension,
			long serverTime
	) {
		// Each mask is either all three low bits or none. With remaining 5 and commandStart 0, all
		// three are 0b111. With remaining 5 and commandStart -1, orderMask is 0. With remaining 0,
		// all three are 0, which valid() requires in that case.
		this(entityId, remaining, compact, revision, commandStart, primary, recovery, orderRecovery, queued, anchor, yaw, dimension, serverTime, remaining > 0 ? 0b111 : 0, remaining > 0 ? 0b111 : 0, remaining > 0 && commandStart >= 0L ? 0b111 : 0);
	}

	public static final CustomPacketPayload.Type<CommanderStatePayload> TYPE = new CustomPacketPayload.Type<>(MivaRen.id("commander_state"));
	public static final StreamCodec<FriendlyByteBuf, CommanderStatePayload> STREAM_CODEC = StreamCodec.of((buffer, value) -> {
		buffer.m_130130_(value.entityId());
		buffer.m_130130_(value.remaining());
		buffer.writeBoolean(value.compact());
		buffer.m_130130_(value.revision());
		buffer.writeLong(value.commandStart());
		buffer.writeBoolean(value.primary());
		buffer.m_130130_(value.recovery());
		buffer.m_130130_(value.orderRecovery());
		// queued goes out as one byte and comes back through readUnsignedByte, so only 0 to 255
		// round-trip; valid() narrows it further to 0..2.
		buffer.writeByte(value.queued());
		buffer.writeDouble(value.anchor().f_82479_);
		buffer.writeDouble(value.anchor().f_82480_);
		buffer.writeDouble(value.anchor().f_82481_);
		buffer.writeFloat(value.yaw());
		buffer.m_130085_(value.dimension());
		buffer.writeLong(value.serverTime());
		// Each mask is sent as one byte; bits above the low three still decode but then fail
		// valid().
		buffer.writeByte(value.presentMask());
		buffer.writeByte(value.readyMask());
		buffer.writeByte(value.orderMask());
	}, buffer -> new CommanderStatePayload(buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(), buffer.m_130242_(), buffer.readLong(), buffer.readBoolean(), buffer.m_130242_(), buffer.m_130242_(), buffer.readUnsignedByte(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat(), buffer.m_130281_(), buffer.readLong(), buffer.readUnsignedByte(), buffer.readUnsignedByte(), buffer.readUnsignedByte()));

	/**
	 * Bounds every counter, requires finite anchor components and yaw, and keeps the ready and
	 * order bits a subset of the present bits. For example, presentMask 0b011 with readyMask 0b100
	 * fails, because 0b100 & ~0b011 is nonzero. When remaining is 0, queued, orderRecovery and
	 * presentMask must all be 0; otherwise at least one present bit is required.
	 */
	public boolean valid() {
		return entityId >= 0 && remaining >= 0 && remaining <= 300 && recovery >= 0 && recovery <= 200
				&& orderRecovery >= 0 && orderRecovery <= 48 && queued >= 0 && queued <= 2
				&& revision >= 0 && commandStart >= -1L && serverTime >= -1L && Double.isFinite(anchor.f_82479_)
				&& Double.isFinite(anchor.f_82480_) && Double.isFinite(anchor.f_82481_) && Float.isFinite(yaw)
				&& presentMask >= 0 && presentMask <= 0b111
				&& readyMask >= 0 && readyMask <= 0b111 && orderMask >= 0 && orderMask <= 0b111
				&& (readyMask & ~presentMask) == 0 && (orderMask & ~presentMask) == 0
				&& (remaining > 0 ? presentMask != 0 : queued == 0 && orderRecovery == 0 && presentMask == 0);
	}

	@Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
