package dev.mivaren.compat.mixin;

import dev.mivaren.client.AbilityHandsClient;

import net.bettercombat.logic.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While an ability owns the player's hands, Better Combat gets an empty pose instead of the
 * one for the held weapon.
 */
@Pseudo
@Mixin(targets = "net.bettercombat.logic.PlayerAttackHelper", remap = false)
abstract class BetterCombatAbilityPoseMixin {
    /**
     * Runs at method entry and cancels, so while the ability holds the hands Better Combat never
     * computes a weapon pose.
     */
    @Inject(
        method = "poseForPlayer",
        at = @At("HEAD"),
        cancellable = true,
        remap = false)
    private static void aegis$abilityPose(Player player, CallbackInfoReturnable<Pose> callback) {
        if (AbilityHandsClient.ownsHands(player)) {
            // Both pose strings are empty, which means no weapon pose. Any other return value
            // would let the held weapon show through the ability.
            callback.setReturnValue(new Pose("", ""));
        }
    }
}
