/*
 * Cancels the held-item layer for any living entity in the Berserker state, and for players whose
 * Road Warden rest phase is above zero.
 */
package dev.mivaren.taran.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.client.ClientBerserkerState;
import dev.mivaren.client.RoadwardenRestClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hides held items while the Berserker state or the Road Warden rest is active. */
@Mixin(ItemInHandLayer.class)
abstract class RoadwardenRestHeldItemMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void aegis$restHands(PoseStack poses, MultiBufferSource buffers, int light,
                                 LivingEntity entity, float walkAnimation,
                                 float walkAnimationSpeed, float partialTick, float ageTicks,
                                 float netHeadYaw, float headPitch, CallbackInfo callback) {
        // The Berserker check accepts any LivingEntity, so non-players can lose their held items
        // too.
        if (ClientBerserkerState.active(entity)) {
            callback.cancel();
            // Returning here skips the rest-phase lookup once the layer is already cancelled.
            return;
        }
        // The rest phase is read at the client's partial tick, and any positive value, however
        // small, hides the items in both hands.
        if (entity instanceof Player player
                && RoadwardenRestClient.phase(player, Minecraft.m_91087_().m_91296_()) > 0.0F) {
            callback.cancel();
        }
    }
}
