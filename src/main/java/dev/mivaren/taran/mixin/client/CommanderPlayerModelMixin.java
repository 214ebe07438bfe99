/*
 * Once vanilla has posed a player model, this hook overrides its arms with the command gesture for
 * an active commander and copies the new arm pose onto the sleeves.
 */
package dev.mivaren.taran.mixin.client;

import dev.mivaren.client.CommanderClient;
import dev.mivaren.client.CommanderGesture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies the command gesture after vanilla arm posing and syncs the sleeves to it. */
@Mixin(PlayerModel.class)
abstract class CommanderPlayerModelMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void aegis$command(LivingEntity entity, float walk, float speed, float ageTicks,
                               float headYaw, float headPitch, CallbackInfo callback) {
        if (!(entity instanceof Player player) || !CommanderClient.active(player)) return;
        PlayerModel<?> model = (PlayerModel<?>) (Object) this;
        // Running at TAIL lets the gesture overwrite the vanilla arm rotations instead of being
        // overwritten by them. The partial tick is taken from the client.
        CommanderGesture.apply(model, player, Minecraft.m_91087_().m_91296_());
        // The sleeves need a fresh copy because vanilla synced them before this hook moved the
        // arms.
        model.f_103374_.m_104315_(model.f_102812_);
        model.f_103375_.m_104315_(model.f_102811_);
    }
}
