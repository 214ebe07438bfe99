/*
 * Casts a ray RANGE blocks long from the player's eye along the look vector, first against block
 * colliders with fluids ignored, then against living entities. The entity test differs by side:
 * server players use GravitonTargets.isValid, other players use isClientCandidate. An entity wins
 * only when it is nearer than the block hit, because the block distance caps the entity search.
 * Otherwise the target is a point just off the hit face, or the ray's far end when nothing is hit.
 */
package dev.mivaren.mechanic;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Finds the block surface or live entity currently under the player's crosshair. */
public final class GravityTargeting {
	public static final double RANGE = 32.0D;

	private GravityTargeting() {}

	/** Targets an entity's torso or a free-space point resting on the hit block face. */
	public static Target find(Player player) {
		Vec3 eye = player.m_146892_();
		Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(RANGE));
		BlockHitResult block = player.m_9236_().m_45547_(new ClipContext(
				eye, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
				player));
		// A miss caps the entity search at the full range squared, 32 * 32 = 1024; a hit caps it
		// at the squared distance to the hit point.
		double blockDistanceSquared = block.m_6662_() == HitResult.Type.MISS
				? RANGE * RANGE
				: eye.m_82557_(block.m_82450_());
		// Stretches the player's box along the whole ray and grows it 1.5 blocks, so entities
		// beside the line are still tested.
		AABB search = player.m_20191_()
				.m_82369_(end.m_82546_(eye))
				.m_82400_(1.5D);
		Predicate<Entity> candidate = entity -> entity instanceof LivingEntity living
				&& entity.m_6087_()
				&& (player instanceof ServerPlayer serverPlayer
						? GravitonTargets.isValid(serverPlayer, living)
						: GravitonTargets.isClientCandidate(player, living));
		EntityHitResult entity = ProjectileUtil.m_37287_(
				player, eye, end, search, candidate, blockDistanceSquared);
		if (entity != null) {
			LivingEntity living = (LivingEntity) entity.m_82443_();
			// Aims 0.45 of the entity's height above its position rather than at its feet.
			return new Target(living.m_20182_().m_82520_(0.0D,
					living.m_20206_() * 0.45D, 0.0D), living);
		}
		if (block.m_6662_() != HitResult.Type.MISS) {
			// The 0.86 push along the face normal keeps the point in free space; a hit on a top
			// face at y = 64 gives y = 64.86.
			Vec3 normal = Vec3.m_82528_(block.m_82434_().m_122436_())
					.m_82490_(0.86D);
			return new Target(block.m_82450_().m_82549_(normal), null);
		}
		return new Target(end, null);
	}

	public record Target(Vec3 position, LivingEntity entity) {}
}
