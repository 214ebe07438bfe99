/*
 * Re-poses a player model's arms at the end of setupAnim while the wearer has the full brawler set
 * and a non-zero client brawler phase, then syncs the sleeves again.
 */
package dev.mivaren.taran.mixin.client;

import dev.mivaren.client.BrawlerPose;
import dev.mivaren.client.ClientBrawlerState;
import dev.mivaren.mechanic.BrawlerCombat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Poses the brawler arms and syncs the sleeves while a brawler phase is active. */
@Mixin(PlayerModel.class)
abstract class BrawlerPlayerModelMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void aegis$brawlerBottleArm(LivingEntity entity, float walkAnimation,
            float walkAnimationSpeed, float ageTicks, float netHeadYaw, float headPitch,
            CallbackInfo callback) {
        // Phase 0 means no brawler phase is active, and both conditions must hold or the vanilla
        // pose stands.
        if (!BrawlerCombat.hasFullSet(entity)
                || ClientBrawlerState.phase(entity.m_19879_()) == 0) return;
        PlayerModel<?> model = (PlayerModel<?>) (Object) this;
        BrawlerPose.arms(model, entity, Minecraft.m_91087_().m_91296_());
        // Vanilla setupAnim has already copied the arms onto the sleeves, so after BrawlerPose
        // moves the arms each sleeve is copied again or the outer layer would keep the old pose.
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103374_.m_104315_(model.f_102812_);
    }
}
