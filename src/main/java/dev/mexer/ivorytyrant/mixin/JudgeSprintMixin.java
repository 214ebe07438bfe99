/*
 * Stops a living entity from starting to sprint when it is a player whose beam is active per
 * IvoryAbilities or whose hands FlamethrowerCombat claims.
 */
package dev.mexer.ivorytyrant.mixin;

import dev.mivaren.mechanic.FlamethrowerCombat;
import dev.mexer.ivorytyrant.IvoryAbilities;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
abstract class JudgeSprintMixin {
    @Inject(method = "setSprinting", at = @At("HEAD"), cancellable = true)
    private void judge$deliberatePace(boolean sprinting, CallbackInfo callback) {
        // No sprinting while the beam is active or the flamethrower owns the hands.
        if (sprinting && (Object) this instanceof Player player
                && (IvoryAbilities.isBeamActive(player)
                || FlamethrowerCombat.ownsHands(player))) {
            callback.cancel();
        }
    }
}
