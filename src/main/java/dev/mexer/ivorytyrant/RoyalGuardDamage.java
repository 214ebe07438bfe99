/*
 * Applies a royal guard's sword hit as 8 damage through a private DamageSource subclass naming the
 * guard as direct entity and the owner as cause. isStrike lets other handlers recognise such hits.
 */
package dev.mexer.ivorytyrant;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;

public final class RoyalGuardDamage {
    private RoyalGuardDamage() {}

    static boolean hit(RoyalGuardEntity guard, ServerPlayer owner, LivingEntity target) {
        // No damage is dealt when the target's level has f_46443_ set, or when the guard or owner
        // is in a different level from the target.
        if (target.m_9236_().f_46443_ || guard.m_9236_() != target.m_9236_() || owner.m_9236_() != target.m_9236_())
            return false;
        return target.m_6469_(new Strike(guard, owner), 8.0F);
    }

    public static boolean isStrike(DamageSource source) {
        return source instanceof Strike;
    }

    private static final class Strike extends DamageSource {
        Strike(RoyalGuardEntity guard, ServerPlayer owner) {
            // The damage type is taken from the owner's level registry, so the source matches the
            // level the hit happens in.
            super(owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268464_), guard, owner);
        }
    }
}
