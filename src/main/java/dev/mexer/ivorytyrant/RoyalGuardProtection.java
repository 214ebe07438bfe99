/*
 * Hooks the shield-block event for server players. When an escort can protect and the hit arrives
 * from within 60 degrees of where the player faces, the escort is asked for a guard to intercept.
 * If one is found, the event is marked blocked for up to 10 damage with no shield wear, and a
 * receipt is stored keyed by the damage container. The knockback handler reads that receipt
 * through DamageContext and cancels knockback only when the whole hit was absorbed. Receipts are
 * cleared when the server stops.
 */
package dev.mexer.ivorytyrant;

import dev.mivaren.backport.event.DamageContainer;
import dev.mivaren.backport.event.LivingShieldBlockEvent;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lets an escorting royal guard block frontal attacks on its player through the shield-block
 * event. Receipts are weak and keyed by DamageContainer.
 */
@Mod.EventBusSubscriber(modid = "mivaren")
public final class RoyalGuardProtection {
    private RoyalGuardProtection() {}

    public static final float MAX_BLOCKED_DAMAGE = 10.0F;
    public static final int SHARED_COOLDOWN_TICKS = 20;
    public static final int INTERCEPT_TICKS = 12;

    /**
     * Weak keys let entries disappear once a container is no longer referenced. The value is true
     * only when the block covered all the damage.
     */
    private static final Map<DamageContainer, Boolean> RECEIPTS = new WeakHashMap<>();

    public interface DamageContext {
        /**
         * Implemented by the player entity so the knockback handler can find the damage container
         * being processed.
         */
        DamageContainer aegis$currentGuardDamage();
    }

    public static boolean isGuardBlock(final DamageContainer container) {
        // Null containers are treated as not guard-blocked.
        return container != null && RECEIPTS.containsKey(container);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void block(final LivingShieldBlockEvent event) {
        // Does nothing if the event is cancelled, already blocked by a real shield, blocks no
        // damage, or no escort can protect.
        if (!(event.getEntity() instanceof ServerPlayer king) || event.isCanceled()
                || event.getBlocked() || event.getBlockedDamage() <= 0.0F
                || !RoyalGuardEscort.canProtect(king)) return;
        final DamageSource source = event.getDamageSource();
        // Any of these damage type tags ends handling without a block.
        if (source.m_269533_(DamageTypeTags.f_276146_) || source.m_269533_(DamageTypeTags.f_268738_)
                || source.m_269533_(DamageTypeTags.f_268415_) || source.m_269533_(DamageTypeTags.f_268745_)
                || source.m_269533_(DamageTypeTags.f_268549_) || source.m_269533_(DamageTypeTags.f_268581_)
                || source.m_269533_(DamageTypeTags.f_268419_) || source.m_269533_(DamageTypeTags.f_268725_)) return;
        // Late in the invulnerability window only sources with this tag are considered.
        if (king.f_19802_ > 10 && !source.m_269533_(DamageTypeTags.f_273918_)) return;

        // The direct entity decides the incoming direction: a projectile's travel or a living
        // attacker's position.
        final Entity direct = source.m_7640_();
        Vec3 travel;
        if (direct instanceof Projectile projectile && source.m_269533_(DamageTypeTags.f_268524_)) {
            // The player's own projectiles and piercing arrows are not blocked.
            if (projectile.m_19749_() == king
                    || (Object) projectile instanceof AbstractArrow arrow && arrow.m_36796_() > 0) return;
            // Reversed velocity points back toward where the projectile came from. A nearly still
            // projectile falls back to its offset from the player.
            travel = projectile.m_20184_().m_82490_(-1.0D);
            if (travel.m_165925_() < 1.0e-4D) travel = projectile.m_20182_().m_82546_(king.m_20182_());
        } else if (direct instanceof LivingEntity attacker && direct != king
                && source.m_7639_() == direct) {
            // Direct living attackers must have line of sight to the player.
            if (!attacker.m_142582_(king)) return;
            // This vector points from the player to the attacker.
            travel = attacker.m_20182_().m_82546_(king.m_20182_());
        } else return;

        // Only the horizontal direction counts, so attacks from straight above or below give a
        // near-zero vector and are ignored.
        travel = new Vec3(travel.f_82479_, 0.0D, travel.f_82481_);
        if (travel.m_82556_() < 1.0e-4D) return;
        travel = travel.m_82541_();
        // A dot product of at least 0.5 between the head-yaw facing and the incoming direction
        // means within 60 degrees of the front.
        final Vec3 facing = Vec3.m_82498_(0.0F, king.m_6080_());
        if (facing.m_82526_(travel) < 0.50D) return;

        // Uses the container's current damage, and ignores non-finite or non-positive values.
        final float damage = event.getDamageContainer().getNewDamage();
        if (!Float.isFinite(damage) || damage <= 0.0F) return;
        final RoyalGuardEntity guard = RoyalGuardEscort.intercept(king, travel);
        if (guard == null) return;
        // With 14 damage, 10 is blocked and false is stored, so knockback still applies; with 6
        // damage, 6 is blocked and true is stored.
        final float receipt = Math.min(MAX_BLOCKED_DAMAGE, damage);
        RECEIPTS.put(event.getDamageContainer(), receipt >= damage);
        event.setBlocked(true);
        event.setBlockedDamage(receipt);
        // The guard takes the hit, so the player's shield is not worn.
        event.setShieldDamage(0.0F);
        RoyalGuardSounds.block(guard);
    }

    // Hits fully absorbed by a guard cause no knockback.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void knockback(final LivingKnockBackEvent event) {
        // A missing receipt reads as null, which never cancels.
        if (event.getEntity() instanceof DamageContext context
                && Boolean.TRUE.equals(RECEIPTS.get(context.aegis$currentGuardDamage()))) {
            event.setCanceled(true);
        }
    }

    /**
     * Empties the receipt map so entries do not carry over past the server stopping.
     */
    @SubscribeEvent
    public static void stop(final ServerStoppedEvent event) { RECEIPTS.clear(); }
}
