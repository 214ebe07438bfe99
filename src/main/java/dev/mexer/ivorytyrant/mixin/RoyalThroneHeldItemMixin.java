/*
 * Adjusts held-item drawing on the right arm for the summon pose, and hides held items while a
 * fully equipped entity sits on the throne. Both injections sit in ItemInHandLayer's
 * renderArmWithItem: one just after translateToHand, the other at its head.
 */
package dev.mexer.ivorytyrant.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mexer.ivorytyrant.RoyalAbilities;
import dev.mexer.ivorytyrant.client.ClientDominionState;
import dev.mexer.ivorytyrant.client.RoyalSummonPose;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandLayer.class)
public abstract class RoyalThroneHeldItemMixin {
    /**
     * Placed after translateToHand so the rotation acts in hand space; a joint angle of exactly 0
     * leaves the stack untouched.
     */
    @Inject(method = "renderArmWithItem", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/model/ArmedModel;translateToHand(Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;)V",
            shift = At.Shift.AFTER))
    private void royal$summonGrip(LivingEntity entity, ItemStack item, ItemDisplayContext display,
                                  HumanoidArm arm, PoseStack stack, MultiBufferSource buffers,
                                  int light, CallbackInfo callback) {
        if (arm != HumanoidArm.RIGHT) return;
        RoyalSummonPose.Pose pose = ClientDominionState.summonPose(entity,
                Minecraft.m_91087_().m_91296_());
        float angle = pose.jointAngle();
        if (angle == 0f) return;
        // 4.5 model units over 16 gives 0.28125 blocks, the same 4.5 as RoyalThronePose.ELBOW.
        // Shifting up, rotating and shifting back turns the item about a point that far above the
        // hand origin.
        float elbowUnits = 4.5f / 16f;
        stack.m_252880_(0f, elbowUnits, 0f);
        stack.m_252781_(Axis.f_252529_.m_252961_(angle));
        stack.m_252880_(0f, -elbowUnits, 0f);
    }

    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void royal$seatedHands(LivingEntity entity, ItemStack item, ItemDisplayContext display,
                                   HumanoidArm arm, PoseStack stack, MultiBufferSource buffers,
                                   int light, CallbackInfo callback) {
        // The blend is read at partial tick 0 and must exceed 0.05, above the throne layer's 0.002
        // cutoff. At a blend of 0.03 the throne already draws faintly while items still show;
        // f_20911_ and m_6117_ are the swing and item-use checks.
        if (!RoyalAbilities.hasFullSet(entity)
                || ClientDominionState.throneBlend(entity.m_19879_(), 0f) <= 0.05f
                || entity.f_20911_ || entity.m_6117_()) return;

        // Held items are hidden while seated on the throne, unless swinging or using an item.
        callback.cancel();
    }
}
