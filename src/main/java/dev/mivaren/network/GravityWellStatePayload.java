/*
 * Snapshot of one gravity field sent across the network: its identity, owner, dimension, timing,
 * current position, origin, a move segment and up to sixteen tracked targets. The compact
 * constructor copies the two target arrays and enforces that they match in length and stay within
 * sixteen. write and read mirror each other field by field, and read repeats the count check
 * before it allocates. The Vec3 accessors rebuild points from the flat doubles on each call.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

public record GravityWellStatePayload(
		UUID fieldId,
		UUID ownerId,
		String dimension,
		int ownerEntityId,
		boolean active,
		int revision,
		long serverGameTime,
		int age,
		int phase,
		double x,
		double y,
		double z,
		double originX,
		double originY,
		double originZ,
		double moveFromX,
		double moveFromY,
		double moveFromZ,
		double moveToX,
		double moveToY,
		double moveToZ,
		int moveStartAge,
		boolean relocationAvailable,
		int targetCount,
		int[] targetEntityIds,
		int[] targetCompression
) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<GravityWellStatePayload> TYPE = new CustomPacketPayload.Type<>(MivaRen.id("gravity_well_state"));
	public static final StreamCodec<FriendlyByteBuf, GravityWellStatePayload> STREAM_CODEC = StreamCodec.of(GravityWellStatePayload::write, GravityWellStatePayload::read);

	/**
	 * Null arrays become empty ones and non-null arrays are cloned, so later changes to the
	 * caller's arrays cannot alter this record's contents.
	 */
	public GravityWellStatePayload {
		targetEntityIds = targetEntityIds == null ? new int[0] : targetEntityIds.clone();
		targetCompression = targetCompression == null ? new int[0] : targetCompression.clone();
		// Runs after the copies, so a pair such as lengths 3 and 2, or 17 of each, is rejected
		// here whether it came from read or from direct construction.
		if (targetEntityIds.length != targetCompression.length || targetEntityIds.length > 16) throw new IllegalArgumentException("Invalid Graviton target marker list");
	}

	/**
	 * Each call allocates a new Vec3 from the stored doubles; position, origin, moveFrom and
	 * moveTo follow the same pattern.
	 */
	public Vec3 position() { return new Vec3(x, y, z); }

	public Vec3 origin() { return new Vec3(originX, originY, originZ); }

	public Vec3 moveFrom() { return new Vec3(moveFromX, moveFromY, moveFromZ); }

	public Vec3 moveTo() { return new Vec3(moveToX, moveToY, moveToZ); }

	/**
	 * The field order here must match read exactly, since nothing in the stream marks where one
	 * field ends.
	 */
	private static void write(FriendlyByteBuf buffer, GravityWellStatePayload value) {
		buffer.m_130077_(value.fieldId());
		buffer.m_130077_(value.ownerId());
		// The dimension string is written with a 128 limit, and read uses the same 128 limit, so
		// both sides agree on the accepted length.
		buffer.m_130072_(value.dimension(), 128);
		buffer.m_130130_(value.ownerEntityId());
		buffer.writeBoolean(value.active());
		buffer.m_130130_(value.revision());
		buffer.m_130103_(value.serverGameTime());
		buffer.m_130130_(value.age());
		buffer.m_130130_(value.phase());
		buffer.writeDouble(value.x());
		buffer.writeDouble(value.y());
		buffer.writeDouble(value.z());
		buffer.writeDouble(value.originX());
		buffer.writeDouble(value.originY());
		buffer.writeDouble(value.originZ());
		buffer.writeDouble(value.moveFromX());
		buffer.writeDouble(value.moveFromY());
		buffer.writeDouble(value.moveFromZ());
		buffer.writeDouble(value.moveToX());
		buffer.writeDouble(value.moveToY());
		buffer.writeDouble(value.moveToZ());
		buffer.m_130130_(value.moveStartAge());
		buffer.writeBoolean(value.relocationAvailable());
		// targetCount is sent on its own and is separate from the marker list length that follows;
		// nothing ties the two together.
		buffer.m_130130_(value.targetCount());
		// Each marker is written as an id followed by its compression value, interleaved, so read
		// has to consume them in pairs.
		buffer.m_130130_(value.targetEntityIds().length);
		for (int i = 0; i < value.targetEntityIds().length; i++) {
			buffer.m_130130_(value.targetEntityIds()[i]);
			buffer.m_130130_(value.targetCompression()[i]);
		}
	}

	private static GravityWellStatePayload read(FriendlyByteBuf buffer) {
		final var fieldId = buffer.m_130259_();
		final var ownerId = buffer.m_130259_();
		final var dimension = buffer.m_130136_(128);
		final var ownerEntityId = buffer.m_130242_();
		final var active = buffer.readBoolean();
		final var revision = buffer.m_130242_();
		final var serverGameTime = buffer.m_130258_();
		final var age = buffer.m_130242_();
		final var phase = buffer.m_130242_();
		final var x = buffer.readDouble();
		final var y = buffer.readDouble();
		final var z = buffer.readDouble();
		final var originX = buffer.readDouble();
		final var originY = buffer.readDouble();
		final var originZ = buffer.readDouble();
		final var moveFromX = buffer.readDouble();
		final var moveFromY = buffer.readDouble();
		final var moveFromZ = buffer.readDouble();
		final var moveToX = buffer.readDouble();
		final var moveToY = buffer.readDouble();
		final var moveToZ = buffer.readDouble();
		final var moveStartAge = buffer.m_130242_();
		final var relocationAvailable = buffer.readBoolean();
		final var targetCount = buffer.m_130242_();
		final var markerCount = buffer.m_130242_();
		// Checked before allocating the arrays, so a corrupt count such as 1,000,000 fails at once
		// instead of allocating large arrays or reading far past the marker data.
		if (markerCount < 0 || markerCount > 16) throw new IllegalArgumentException("Invalid Graviton target marker count: " + markerCount);
		final var ids = new int[markerCount];
		final var compression = new int[markerCount];
		for (int i = 0; i < markerCount; i++) {
			ids[i] = buffer.m_130242_();
			compression[i] = buffer.m_130242_();
		}
		// Passing the freshly read arrays through the canonical constructor clones them once more
		// and rechecks the length match.
		return new GravityWellStatePayload(fieldId, ownerId, dimension, ownerEntityId, active, revision, serverGameTime, age, phase, x, y, z, originX, originY, originZ, moveFromX, moveFromY, moveFromZ, moveToX, moveToY, moveToZ, moveStartAge, relocationAvailable, targetCount, ids, compression);
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
