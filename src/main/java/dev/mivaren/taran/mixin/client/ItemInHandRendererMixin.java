/*
 * Hooks three first-person rendering steps for the client's own player: the bare arm draw, the
 * arm-with-item draw and the item draw. Checks from ClientGameEvents and AuraCombatClient decide
 * each frame whether each step is cancelled. When ClientGameEvents asks for a replacement, its own
 * hand renderer runs in place of the vanilla arm and item.
 */
package dev.mivaren.taran.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.client.AuraCombatClient;
import dev.mivaren.taran.client.ClientGameEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides or replaces the first-person arms and held items while one of the
 * combat armors owns the hands.
 */
@Mixin(value = ItemInHandRenderer.class, priority = 2000)
abstract class ItemInHandRendererMixin {
    @Inject(method = "renderPlayerArm", at = @At("HEAD"), cancellable = true)
    private void aegisarmory$hideVanillaCombatArm(PoseStack poses, MultiBufferSource buffers, int packedLight,
                                                  float equippedProgress, float swingProgress, HumanoidArm side,
                                                  CallbackInfo callback) {
        // This method's arguments carry neither the player nor the partial tick, so both are read
        // from the Minecraft instance.
        Minecraft mc = Minecraft.m_91087_();
        // Because && binds tighter than ||, the brawler test hides only the right arm, while the
        // other two tests hide either arm.
        if (ClientGameEvents.shouldHideExternalFirstPersonArm(mc.f_91074_, mc.m_91296_())
                || AuraCombatClient.visual(mc.f_91074_)
                || side == HumanoidArm.RIGHT
                    && ClientGameEvents.shouldHideBrawlerRightArm(mc.f_91074_)) {
            callback.cancel();
        }
    }

    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void taranarmor$replaceHand(AbstractClientPlayer player, float partialTick,
                                        float xRot, InteractionHand hand, float attackProgress,
                                        ItemStack stack, float equipProgress,
                                        PoseStack poses, MultiBufferSource buffers,
                                        int packedLight, CallbackInfo callback) {
        // Only a LocalPlayer can be replaced; other AbstractClientPlayer instances draw normally.
        if (player instanceof LocalPlayer localPlayer
                && ClientGameEvents.shouldReplaceFirstPerson(localPlayer, partialTick)) {
            ClientGameEvents.renderReplacementHand(poses, buffers, packedLight, partialTick,
                    localPlayer, hand);
            // Cancelling after the replacement keeps the vanilla arm and held item from drawing
            // over it for this hand.
            callback.cancel();
        }
    }

    @Inject(method = "renderItem", at = @At("HEAD"), cancellable = true)
    private void taranarmor$hidePunchyItem(LivingEntity entity, ItemStack stack,
                                           ItemDisplayContext displayContext, boolean leftHand,
                                           PoseStack poses, MultiBufferSource buffers,
                                           int packedLight, CallbackInfo callback) {
        // renderItem receives any living entity, so this check limits all four conditions to the
        // client's own player.
        if (entity instanceof LocalPlayer player) {
            Minecraft mc = Minecraft.m_91087_();
            float partialTick = mc.m_91296_();
            // Unlike the test in renderPlayerArm, the brawler test here is not tied to a side, so
            // while it holds, items in either hand are skipped.
            if (ClientGameEvents.shouldReplaceFirstPerson(player, partialTick)
                    || AuraCombatClient.visual(player)
                    || ClientGameEvents.shouldHideExternalFirstPersonArm(player, partialTick)
                    || ClientGameEvents.shouldHideBrawlerRightArm(player)) {
                callback.cancel();
            }
        }
    }
}
