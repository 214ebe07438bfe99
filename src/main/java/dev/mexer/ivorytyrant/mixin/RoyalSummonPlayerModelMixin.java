/*
 * Blends the player model's f_102811_ part toward the summon pose after vanilla animation has set
 * it. At the tail of setupAnim, its three angle fields are lerped by the pose weight from their
 * vanilla values to pose.upper(), 0.1 and pose.outward(). The updated part is then handed to
 * f_103375_ through m_104315_.
 */
package dev.mexer.ivorytyrant.mixin;

import dev.mexer.ivorytyrant.client.ClientDominionState;
import dev.mexer.ivorytyrant.client.RoyalSummonPose;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
abstract class RoyalSummonPlayerModelMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void royal$summon(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                              float netHeadYaw, float headPitch, CallbackInfo callback) {
        RoyalSummonPose.Pose pose = ClientDominionState.summonPose(entity,
                Minecraft.m_91087_().m_91296_());
        if (pose.weight() <= 0f) return;
        PlayerModel<?> model = (PlayerModel<?>)(Object)this;
        // Mth.m_14179_ takes (delta, start, end). Weight 1 replaces the vanilla angle and weight
        // 0.5 lands halfway, so 0.2 blended toward 1.0 gives 0.6.
        model.f_102811_.f_104203_ = Mth.m_14179_(pose.weight(), model.f_102811_.f_104203_, pose.upper());
        model.f_102811_.f_104204_ = Mth.m_14179_(pose.weight(), model.f_102811_.f_104204_, 0.1f);
        model.f_102811_.f_104205_ = Mth.m_14179_(pose.weight(), model.f_102811_.f_104205_, pose.outward());
        // Runs after the three writes, so f_103375_ receives the blended values.
        model.f_103375_.m_104315_(model.f_102811_);
    }
}
