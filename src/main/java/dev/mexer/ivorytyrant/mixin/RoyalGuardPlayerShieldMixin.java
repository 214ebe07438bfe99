/*
 * Gives every player the RoyalGuardProtection damage-context view of its current damage, fetched
 * from DamageBridge. It uses that view to skip the player's own shield block whenever
 * RoyalGuardProtection classifies the damage as a guard block.
 */
package dev.mexer.ivorytyrant.mixin;

import dev.mivaren.backport.event.DamageBridge;
import dev.mivaren.backport.event.DamageContainer;
import dev.mexer.ivorytyrant.RoyalGuardProtection;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class RoyalGuardPlayerShieldMixin extends LivingEntity implements RoyalGuardProtection.DamageContext {
    /**
     * Mirrors a LivingEntity constructor only so the mixin compiles as its subclass.
     */
    protected RoyalGuardPlayerShieldMixin(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public DamageContainer aegis$currentGuardDamage() {
        return DamageBridge.current(this);
    }

    @Inject(method = "blockUsingShield", at = @At("HEAD"), cancellable = true)
    private void aegis$guardOwnsShield(LivingEntity attacker, CallbackInfo callback) {
        // Checked at the head, so a guard block cancels the whole call for that attacker.
        if (RoyalGuardProtection.isGuardBlock(aegis$currentGuardDamage())) callback.cancel();
    }
}
