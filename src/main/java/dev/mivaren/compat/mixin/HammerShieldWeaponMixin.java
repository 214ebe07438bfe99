/*
 * Makes canDisableShield return false for a player whose hands HammerSummon reports it owns, so
 * that the hammer's hits leave shields up, while every other entity keeps the vanilla result.
 */
package dev.mivaren.compat.mixin;

import dev.mivaren.mechanic.HammerSummon;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class HammerShieldWeaponMixin {
    @Inject(method = "canDisableShield", at = @At("HEAD"), cancellable = true)
    private void aegis$hammerOwnsWeapon(CallbackInfoReturnable<Boolean> ci) {
        // Setting a return value at HEAD cancels the vanilla check, and non-players and players
        // without the hammer fall through to it unchanged.
        if ((Object) this instanceof Player player && HammerSummon.ownsHands(player)) ci.setReturnValue(false);
    }
}
