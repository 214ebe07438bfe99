/*
 * At the end of HumanoidModel.setupAnim, passes the model, the entity and the client partial tick
 * to RoadwardenPose.arms for every humanoid model except player models.
 */
package dev.mivaren.taran.mixin.client;

import dev.mivaren.client.RoadwardenPose;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies the Road Warden guard arms to humanoid models other than player models. */
@Mixin(HumanoidModel.class)
abstract class RoadwardenPoseMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void aegis$guardPose(LivingEntity entity, float walkAnimation, float walkAnimationSpeed,
                                 float ageTicks, float netHeadYaw, float headPitch,
                                 CallbackInfo callback) {
        // PlayerModel runs this method through super.setupAnim, so this instance check is what
        // keeps player models out.
        if ((Object) this instanceof PlayerModel<?>) return;
        // The call runs for every other humanoid model, so RoadwardenPose.arms itself decides
        // whether the entity gets the guard pose.
        RoadwardenPose.arms((HumanoidModel<?>) (Object) this, entity,
                Minecraft.m_91087_().m_91296_());
    }
}
