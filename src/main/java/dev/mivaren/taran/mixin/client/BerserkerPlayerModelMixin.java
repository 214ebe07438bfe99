package dev.mivaren.taran.mixin.client;

import dev.mivaren.client.BerserkerVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies the third-person berserker body pose after vanilla posing and syncs the jacket to it. */
@Mixin(PlayerModel.class)
abstract class BerserkerPlayerModelMixin {
    /**
     * TAIL injection, so the pose replaces the vanilla one; BerserkerRenderEvents restores the
     * model after the player is drawn.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void aegis$berserker(LivingEntity entity, float walk, float speed, float ageTicks,
                                 float headYaw, float headPitch, CallbackInfo callback) {
        // The mixin is merged into PlayerModel, so the cast through Object reaches the target
        // instance.
        PlayerModel<?> model = (PlayerModel<?>) (Object) this;
        // Runs after vanilla has posed the model, so the berserker pose overrides it.
        BerserkerVisuals.pose(model, entity, Minecraft.m_91087_().m_91296_());
        // Vanilla copied the jacket before the body was posed, so it is copied again.
        model.f_103378_.m_104315_(model.f_102810_);
    }
}
