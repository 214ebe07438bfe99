/*
 * Cancels the third-person held-item layer for a player while the Aura combat visual or the prime
 * idle pose is on, so that player's items are drawn in neither hand.
 */
package dev.mivaren.taran.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.client.AuraCombatClient;
import dev.mivaren.client.PrimeIdleClient;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hides all hand items while the Aura combat visual or the prime idle pose is active. */
@Mixin(ItemInHandLayer.class)
abstract class AuraHeldItemMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void aegis$auraHands(PoseStack poses, MultiBufferSource buffers, int light, LivingEntity entity,
                                 float walkAnimation, float walkAnimationSpeed, float partialTick, float ageTicks,
                                 float netHeadYaw, float headPitch, CallbackInfo callback) {
        // Non-player entities always fall through, and either condition alone cancels. The other
        // ItemInHandLayer hooks in this package can still cancel the same call on their own.
        if (entity instanceof Player player && (AuraCombatClient.visual(player)
                || PrimeIdleClient.hidingItems(player))) callback.cancel();
    }
}
