/*
 * Decides which living entities a Graviton field may seize, using entity type tags for immune,
 * normal and resistant kinds. isValid applies the full server rules, including whether the owner
 * may harm other players and whether a pet belongs to the owner or an ally, while
 * isClientCandidate applies only the simpler checks, so the client may predict targets that the
 * server later rejects.
 */
package dev.mivaren.mechanic;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

/** Shared target validity checks for server logic and client prediction. */
public final class GravitonTargets {
	public static final TagKey<EntityType<?>> IMMUNE = entityTag("gravity_immune");
	public static final TagKey<EntityType<?>> NORMAL = entityTag("gravity_normal");
	public static final TagKey<EntityType<?>> RESISTANT = entityTag("gravity_resistant");

	private GravitonTargets() {
	}

	public static boolean isValid(ServerPlayer owner, LivingEntity target) {
		// State, tag and alliance rejections come first; the branches below assume the target
		// passed all of them.
		if (owner == null || target == owner || !target.m_6084_() || target.m_213877_() || !target.m_6097_()
				|| target instanceof ArmorStand || target.m_5833_() || target.m_6095_().m_204039_(IMMUNE)
				|| target.m_7307_(owner)) {
			return false;
		}
		// Other players depend only on whether the owner may harm them and skip the hostility test
		// below.
		if (target instanceof Player other) {
			return owner.m_7099_(other);
		}
		if (isOwnedByOwnerOrAlly(owner, target)) {
			return false;
		}
		// Non-player targets must be hostile by type or be a mob currently targeting the owner.
		return target instanceof Enemy || target instanceof Mob mob && mob.m_5448_() == owner;
	}

	public static boolean isClientCandidate(Player owner, LivingEntity target) {
		if (target == owner || !target.m_6084_() || target.m_213877_() || !target.m_6097_()
				|| target instanceof ArmorStand || target.m_5833_() || target.m_7307_(owner)
				|| target.m_6095_().m_204039_(IMMUNE)) {
			return false;
		}
		return target instanceof Enemy || target instanceof Player;
	}

	public static boolean isResistant(LivingEntity target) {
		if (target.m_6095_().m_204039_(NORMAL)) {
			return false;
		}
		// The normal tag overrides both other tests; without it, the resistant tag or a maximum
		// health of 100 or more, for example 150, makes the target resistant.
		return target.m_6095_().m_204039_(RESISTANT) || target.m_21233_() >= 100.0F;
	}

	private static boolean isOwnedByOwnerOrAlly(ServerPlayer owner, LivingEntity target) {
		if (target instanceof OwnableEntity ownable) {
			UUID ownerId = ownable.m_21805_();
			if (ownerId == null) {
				return false;
			}
			if (ownerId.equals(owner.m_20148_())) {
				return true;
			}
			// A pet owned by another online player is spared when that player is allied with the
			// owner; if that owner is not found, the pet stays targetable.
			ServerPlayer petOwner = owner.m_20194_().m_6846_().m_11259_(ownerId);
			return petOwner != null && petOwner.m_7307_(owner);
		}
		return false;
	}

	private static TagKey<EntityType<?>> entityTag(String path) {
		return TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("mivaren", path));
	}
}
