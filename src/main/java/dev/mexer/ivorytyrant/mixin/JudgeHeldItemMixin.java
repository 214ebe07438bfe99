/*
 * Hides held items on players while another system has claimed their hands. The injection runs at
 * the head of ItemInHandLayer's per-arm item draw and cancels it when JudgeLocomotion or
 * FlamethrowerClient reports ownership; other entities and unclaimed players render as usual.
 */
package dev.mexer.ivorytyrant.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.client.FlamethrowerClient;
import dev.mexer.ivorytyrant.client.JudgeLocomotion;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandLayer.class)
abstract class JudgeHeldItemMixin {
    /**
     * cancellable = true is what lets callback.cancel() skip the rest of the draw; without it the
     * cancel fails at runtime.
     */
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void judge$handsBehindBack(LivingEntity entity, ItemStack item, ItemDisplayContext display,
                                       HumanoidArm arm, PoseStack stack, MultiBufferSource buffers,
                                       int packedLight, CallbackInfo callback) {
        // Held items are hidden on both arms while the judge gait or the
        // flamethrower owns the hands.
        if (entity instanceof Player player
                && (JudgeLocomotion.ownsHands(player) || FlamethrowerClient.ownsHands(player))) {
            callback.cancel();
        }
    }
}
