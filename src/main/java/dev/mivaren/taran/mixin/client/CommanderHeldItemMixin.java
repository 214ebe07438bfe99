/*
 * Cancels the held-item layer for any player the commander client reports as active, and leaves
 * other entities untouched.
 */
package dev.mivaren.taran.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.client.CommanderClient;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hides ordinary item hands while the command pose is active. */
@Mixin(ItemInHandLayer.class)
abstract class CommanderHeldItemMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void aegis$commandHands(PoseStack poses, MultiBufferSource buffers, int light, LivingEntity entity,
                                    float walk, float speed, float partialTick, float ageTicks,
                                    float headYaw, float headPitch, CallbackInfo callback) {
        // The layer draws both hands, so one cancel removes both items. This hook sits beside the
        // Aura and rest hooks on the same method, and any of them may cancel.
        if (entity instanceof Player player && CommanderClient.active(player)) callback.cancel();
    }
}
