/*
 * Deals damage to a target struck by a thrown entity. The throwing player is the attacker, the
 * thrown entity is the direct source and `from` is the source position. isContact lets other code
 * recognise this damage. Besides its base type's tags, the source also reports the
 * mivaren:no_knockback tag.
 */
package dev.mivaren.mechanic;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Damage dealt when a thrown entity collides with another, attributed to the throwing player.
 */
public final class TitanThrowDamage {
    private TitanThrowDamage() {
    }

    static boolean hit(ServerPlayer owner, LivingEntity thrown, LivingEntity target, Vec3 from, float amount) {
        // A zero or negative amount, or any of the three entities being in a different level,
        // returns false without dealing damage.
        if (amount <= 0 || owner.m_9236_() != target.m_9236_() || thrown.m_9236_() != target.m_9236_()) return false;
        // Returns whatever the target's damage call reports.
        return target.m_6469_(new Contact(owner, thrown, from), amount);
    }

    public static boolean isContact(DamageSource source) {
        return source instanceof Contact;
    }

    private static final class Contact extends DamageSource {
        Contact(ServerPlayer owner, LivingEntity thrown, Vec3 from) {
            // The damage type is looked up in the owner's level registry.
            super(owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                    .m_246971_(DamageTypes.f_268464_), thrown, owner, from);
        }

        @Override
        public boolean m_269533_(TagKey<DamageType> tag) {
            // Answers true for the mivaren:no_knockback tag and defers to the base type for every
            // other tag.
            return tag == TagKey.m_203882_(Registries.f_268580_, new ResourceLocation(
                    "mivaren", "no_knockback")) || super.m_269533_(tag);
        }
    }
}
