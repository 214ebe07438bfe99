/*
 * Traces blocks and entities along segments and rays to check launch clearance, place the shoulder
 * camera and find aim targets. launchClearance() first sweeps from eye to bore and then from bore
 * to nose using padded collision boxes. Camera placement casts eight rays around the eye and keeps
 * the shortest clear fraction. pick() grows its ray one block at a time through loaded chunks
 * before clipping blocks and then entities.
 */
package dev.mivaren.mechanic;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Block and entity tracing for launch clearance, camera clipping, and aim targets. */
public final class RocketTrace {
	/**
	 * accessBlocked is true when the hit lies between the eye and the bore rather than further
	 * along the launcher.
	 */
	public record LaunchClearance(BlockHitResult hit, boolean accessBlocked) {}

	/** Reports a block between eye and bore as blocked access, else the first block between bore and nose. */
	public static LaunchClearance launchClearance(Entity player, Vec3 eye, RocketAim.Solution aim, double padding) {
		BlockHitResult access = blocks(player.m_9236_(), player, eye, aim.bore(), padding);
		return access != null ? new LaunchClearance(access, true)
			: new LaunchClearance(blocks(player.m_9236_(), player, aim.bore(), aim.nose(), padding), false);
	}

	/** True when every chunk touched by the padded segment box is loaded. */
	public static boolean loaded(Level level, Vec3 from, Vec3 to) {
		// Chunk coordinates come from the floor of the position shifted right by 4: a box from x
		// -1.2 to 17 covers chunks -1 to 1.
		AABB box = new AABB(from, to).m_82400_(0.16D);
		for (int x = (int) Math.floor(box.f_82288_) >> 4; x <= (int) Math.floor(box.f_82291_) >> 4; x++)
			for (int z = (int) Math.floor(box.f_82290_) >> 4; z <= (int) Math.floor(box.f_82293_) >> 4; z++)
				if (!level.m_7232_(x, z)) return false;
		return true;
	}

	public static BlockHitResult blocks(Level level, Entity context, Vec3 from, Vec3 to, double padding) {
		BlockHitResult nearest = null;
		double best = Double.MAX_VALUE;
		AABB area = new AABB(from, to).m_82400_(padding);
		for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(area.f_82288_, area.f_82289_, area.f_82290_),
				BlockPos.m_274561_(area.f_82291_, area.f_82292_, area.f_82293_))) {
			VoxelShape shape = level.m_8055_(pos).m_60742_(level, pos, CollisionContext.m_82750_(context));
			// Each collision box is grown by padding, so a path passing within that distance
			// counts as a hit.
			List<AABB> boxes = shape.m_83299_().stream().map(box -> box.m_82400_(padding)).toList();
			BlockHitResult hit = AABB.m_82342_(boxes, from, to, pos.m_7949_());
			for (AABB box : boxes) {
				// A clip does not register a box that contains the start, so that case is checked
				// separately.
				if (box.m_82338_(pos).m_82390_(from)) {
					// Start point is already inside the padded shape.
					hit = new BlockHitResult(from, Direction.m_122366_(
						from.f_82479_ - to.f_82479_, from.f_82480_ - to.f_82480_, from.f_82481_ - to.f_82481_), pos.m_7949_(), true);
					break;
				}
			}
			// Keeps the hit closest to the start by squared distance.
			if (hit != null && from.m_82557_(hit.m_82450_()) < best) {
				nearest = hit;
				best = from.m_82557_(hit.m_82450_());
			}
		}
		return nearest;
	}

	public static Vec3 target(Entity player) { return ray(player, player.m_146892_(), player.m_20154_(), RocketFlight.RANGE); }

	public static Vec3 camera(Entity player, Vec3 eye, float yaw, float pitch, float blend) {
		double scale = player instanceof LivingEntity living ? living.m_6134_() : 1D;
		Vec3 offset = RocketPrecision.cameraOffset(yaw, pitch, blend).m_82490_(scale);
		return clipCamera(player, eye, offset);
	}

	public static Vec3 clipCamera(Entity player, Vec3 eye, Vec3 offset) {
		double length = offset.m_82553_();
		double fraction = 1D;
		if (length < 1.0E-6D) return eye;
		// Rays start at the eight corners of a cube 0.26 wide around the eye. Each hit is pulled
		// back 0.1 block: offset length 4 with a hit at 2.1 gives fraction 0.5.
		for (int x : new int[] {-1, 1}) for (int y : new int[] {-1, 1}) for (int z : new int[] {-1, 1}) {
			Vec3 from = eye.m_82520_(x * 0.13D, y * 0.13D, z * 0.13D), to = from.m_82549_(offset);
			// Any corner ray crossing unloaded chunks collapses the camera onto the eye.
			if (!loaded(player.m_9236_(), from, to)) fraction = 0D;
			else {
				BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(from, to,
					ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
				if (hit.m_6662_() != HitResult.Type.MISS) fraction = Math.min(fraction, Math.max(0D, (from.m_82554_(hit.m_82450_()) - 0.1D) / length));
			}
		}
		return eye.m_82549_(offset.m_82490_(fraction));
	}

	/** Shoulder rays start at the clipped camera; an eye ray is used when that hit is not ahead of the eye. */
	public static Vec3 viewTarget(Entity player, Vec3 eye, float yaw, float pitch, boolean shoulder, float blend) {
		Vec3 look = Vec3.m_82498_(pitch, yaw);
		if (!shoulder || blend <= 0.0001F) return ray(player, eye, look, RocketFlight.RANGE);
		Vec3 camera = camera(player, eye, yaw, pitch, blend);
		// The range is extended by the camera-eye distance, so the ray reaches as far beyond the
		// eye as an eye ray would.
		Vec3 hit = ray(player, camera, look, RocketFlight.RANGE + camera.m_82554_(eye));
		// The shoulder hit is kept only if it projects more than 0.1 ahead of the eye along the
		// look direction.
		return hit.m_82546_(eye).m_82526_(look) > 0.1D ? hit : ray(player, eye, look, RocketFlight.RANGE);
	}

	public static Vec3 ray(Entity player, Vec3 from, Vec3 look, double range) {
		return pick(player, from, look, range).m_82450_();
	}

	/**
	 * Traces up to range in one-block samples, stopping before unloaded chunks, and returns the
	 * nearest pickable entity hit or else the block hit.
	 */
	public static HitResult pick(Entity player, Vec3 from, Vec3 look, double range) {
		Vec3 to = from;
		double distance = 0D;
		// Sampling stops at the last point whose one-block segment is fully loaded, so the ray
		// never enters unloaded chunks.
		while (distance < range) {
			distance = Math.min(range, distance + 1D);
			Vec3 next = from.m_82549_(look.m_82490_(distance));
			if (!loaded(player.m_9236_(), to, next)) break;
			to = next;
		}
		BlockHitResult block = player.m_9236_().m_45547_(new ClipContext(from, to,
			ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		// Entity search ends at the block hit, so entities behind walls are not returned.
		if (block.m_6662_() != HitResult.Type.MISS) to = block.m_82450_();
		// Excludes the tracing entity itself; the search box is the segment grown by 1 block,
		// limited by the squared segment length.
		EntityHitResult entity = ProjectileUtil.m_37287_(player, from, to, new AABB(from, to).m_82400_(1D),
			target -> target != player && target.m_6084_() && !target.m_5833_() && target.m_6087_(), from.m_82557_(to));
		return entity == null ? block : entity;
	}

	private RocketTrace() {}
}
