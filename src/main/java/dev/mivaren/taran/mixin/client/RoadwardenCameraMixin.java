/*
 * Lowers the first-person camera after vanilla camera setup by 0.47 blocks times the smoothed Road
 * Warden rest phase of the viewed player.
 */
package dev.mivaren.taran.mixin.client;

import dev.mivaren.client.RoadwardenPose;
import dev.mivaren.client.RoadwardenRestClient;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lowers the first-person eye while the Road Warden rest pose is active. */
@Mixin(Camera.class)
abstract class RoadwardenCameraMixin {
    @Shadow
    protected abstract void m_90584_(double x, double y, double z);

    @Inject(method = "setup", at = @At("TAIL"))
    private void aegis$restEye(BlockGetter level, Entity entity, boolean detached, boolean inverted,
                               float partialTick, CallbackInfo callback) {
        // Detached views and non-player camera entities keep the vanilla position.
        if (detached || !(entity instanceof Player player)) return;
        float rest = RoadwardenRestClient.phase(player, partialTick);
        // A phase of zero or less means no rest, so the camera is left alone.
        if (rest <= 0.0F) return;
        Vec3 eye = ((Camera) (Object) this).m_90583_();
        // Only y changes. A smoothed value of 0.5 drops the eye 0.235 blocks, and x and z keep the
        // values vanilla set.
        m_90584_(eye.f_82479_, eye.f_82480_ - 0.47 * RoadwardenPose.smooth(rest), eye.f_82481_);
    }
}
