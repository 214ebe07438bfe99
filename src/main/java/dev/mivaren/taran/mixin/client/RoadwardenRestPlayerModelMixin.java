/*
 * Adjusts the player model after vanilla setupAnim has posed it. If the entity wears the full
 * Roadwarden set and its draw amount at the current partial tick is above zero, the arms take the
 * Roadwarden pose and the sleeves copy them. Separately, if a player's rest phase is above zero,
 * the whole model is hidden, so both changes can apply in the same frame.
 */
package dev.mivaren.taran.mixin.client;

import dev.mivaren.client.ClientRoadwardenState;
import dev.mivaren.client.RoadwardenPose;
import dev.mivaren.client.RoadwardenRestClient;
import dev.mivaren.mechanic.RoadwardenCombat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Finishes the Roadwarden poses on the player model: while the full set is
 * drawn the arms take the {@link RoadwardenPose} orientation (sleeves follow),
 * and while resting the whole model is hidden.
 */
@Mixin(PlayerModel.class)
abstract class RoadwardenRestPlayerModelMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"))
    private void aegis$restPlayer(LivingEntity entity, float limbSwing, float amount,
            float age, float yaw, float pitch, CallbackInfo ci) {
        final PlayerModel<?> model = (PlayerModel<?>) (Object) this;
        final float partial = Minecraft.m_91087_().m_91296_();
        if (RoadwardenCombat.hasFullSet(entity)
                && ClientRoadwardenState.draw(entity.m_19879_(), partial) > 0f) {
            RoadwardenPose.arms(model, entity, partial);
            // Copying after the pose keeps each sleeve on its arm; if this ran earlier, the
            // sleeves would keep the vanilla arm angles.
            model.f_103374_.m_104315_(model.f_102812_);
            model.f_103375_.m_104315_(model.f_102811_);
        }
        if (entity instanceof Player player
                && RoadwardenRestClient.phase(player, Minecraft.m_91087_().m_91296_()) > 0f) {
            ((PlayerModel<?>) (Object) this).m_8009_(false);
        }
    }
}
