/*
 * Shifts and tilts the first-person right arm by the summon pose from ClientDominionState, scaled
 * by the pose weight. It runs just after the first pushPose in renderArmWithItem, so its
 * transforms sit inside that pushed frame and drop out when the frame is popped.
 */
package dev.mexer.ivorytyrant.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mexer.ivorytyrant.client.ClientDominionState;
import dev.mexer.ivorytyrant.client.RoyalSummonPose;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
abstract class RoyalSummonFirstPersonMixin {
    @Inject(method = "renderArmWithItem", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;pushPose()V", ordinal = 0, shift = At.Shift.AFTER))
    private void royal$summonHand(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand,
                                  float swingProgress, ItemStack item, float equipProgress, PoseStack stack,
                                  MultiBufferSource buffers, int light, CallbackInfo callback) {
        // The off hand maps to the opposite of the main arm, so for a left-handed player only the
        // off hand reaches the right-arm branch.
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.m_5737_()
                : player.m_5737_().m_20828_();
        if (arm != HumanoidArm.RIGHT) return;
        RoyalSummonPose.Pose pose = ClientDominionState.summonPose(player, partialTick);
        float weight = pose.weight();
        if (weight <= 0f) return;
        // The offset scales linearly with weight; at weight 0.5 the sideways shift is 0.0175.
        stack.m_252880_(0.035f * weight, pose.lift() * weight, pose.depth() * weight);
        // Translating to (0.48, -0.32, -0.55), rotating, and translating back pivots both
        // rotations around that point instead of the current origin.
        stack.m_252880_(0.48f, -0.32f, -0.55f);
        stack.m_252781_(Axis.f_252529_.m_252961_(pose.pitch() * weight));
        stack.m_252781_(Axis.f_252403_.m_252961_(-0.075f * weight));
        stack.m_252880_(-0.48f, 0.32f, 0.55f);
    }
}
