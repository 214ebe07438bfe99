/*
 * Cancels the held-item layer's render at its start whenever RocketCarryClient reports that a
 * carried rocket owns the entity's hands, so no hand item is drawn over the carry pose; otherwise
 * rendering proceeds unchanged.
 */
package dev.mivaren.taran.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.client.RocketCarryClient;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses the held item layer while a carried rocket owns the hands
 * ({@link RocketCarryClient}).
 */
@Mixin(ItemInHandLayer.class)
abstract class RocketHeldItemMixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void aegis$rocket(PoseStack ps, MultiBufferSource buffers, int light,
            LivingEntity living, float limbSwing, float limbSwingAmount, float partialTick,
            float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (RocketCarryClient.ownsHands(living)) {
            // Cancelling at HEAD skips the whole method, so neither hand's item is drawn.
            ci.cancel();
        }
    }
}
