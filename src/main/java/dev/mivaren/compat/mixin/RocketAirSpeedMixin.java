/*
 * Scales the air speed that a player's getFlyingSpeed returns by the factor
 * RocketMovement.airScale gives, injecting at RETURN so the vanilla value is computed first.
 */
package dev.mivaren.compat.mixin;

import dev.mivaren.mechanic.RocketMovement;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
abstract class RocketAirSpeedMixin {
    @Inject(method = "getFlyingSpeed", at = @At("RETURN"), cancellable = true)
    private void aegis$rocketAirSpeed(CallbackInfoReturnable<Float> ci) {
        // Example: a vanilla value of 0.02 with a scale of 1.5 becomes 0.03, while a scale of
        // exactly 1 keeps the original float bit for bit.
        double scale = RocketMovement.airScale((Player) (Object) this);
        // Leave the original return value untouched when no scaling applies.
        if (scale != 1) ci.setReturnValue((float) (ci.getReturnValueF() * scale));
    }
}
