// Stand-in for the host class net.minecraft.world.damagesource.DamageSources.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;

public class DamageSources {
    private final Registry<DamageType> types;

    public DamageSources(RegistryAccess registries) {
        this.types = registries.m_175515_(Registries.f_268580_);
    }

    private DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(types.m_246971_(key), direct, causing);
    }

    public DamageSource m_269075_(Player player) {
        return source(DamageTypes.f_268464_, player, player);
    }

    public DamageSource m_269390_(Entity projectile, Entity thrower) {
        return source(DamageTypes.THROWN, projectile, thrower);
    }

    public DamageSource m_269036_(Entity direct, Entity causing) {
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob, mob);
    }

    public DamageSource explosion(Entity direct, Entity causing) {
        return m_269036_(direct, causing);
    }

    public DamageSource arrow(AbstractArrow arrow, Entity shooter) {
        return source(DamageTypes.ARROW, arrow, shooter);
    }

    public DamageSource sonicBoom(Entity attacker) {
        return source(DamageTypes.SONIC_BOOM, attacker, attacker);
    }

    /**
     * This builds a new source on each call, whereas the game keeps a single instance for magic
     * and fall. Identity comparisons between sources therefore differ.
     */
    public DamageSource magic() {
        return source(DamageTypes.MAGIC, null, null);
    }

    public DamageSource fall() {
        return m_268989_();
    }

    public DamageSource m_268989_() {
        return source(DamageTypes.FALL, null, null);
    }
}
