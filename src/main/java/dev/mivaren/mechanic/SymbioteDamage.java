/*
 * Deals tendril damage with a damage source attributed to the owning player. hit() refuses
 * client-side targets and targets in another level. isTendril() lets other code recognize this
 * source.
 */
package dev.mivaren.mechanic;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;

/**
 * Tendril damage attributed to its owning player, dealt only server-side within the same level.
 */
public final class SymbioteDamage {
	private SymbioteDamage() {}

	public static boolean hit(ServerPlayer owner, LivingEntity target, float damage) {
		if (target.m_9236_().f_46443_ || owner.m_9236_() != target.m_9236_()) return false;
		return target.m_6469_(new Tendril(owner), damage);
	}

	public static boolean isTendril(DamageSource source) { return source instanceof Tendril; }

	private static final class Tendril extends DamageSource {
		/**
		 * The damage type is looked up from the owner's level registry, and the owner is passed as
		 * the source entity.
		 */
		Tendril(ServerPlayer owner) { super(owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
			.m_246971_(DamageTypes.f_268464_), owner); }
	}
}
