package dev.mivaren.taran.mixin.client;

import dev.mivaren.client.RocketCarryClient;
import dev.mivaren.client.RocketCarryMotion;
import dev.mivaren.client.RocketHandlingMotion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drives the carried-rocket body motion. While a player owns the carry, the
 * body turns with the carry progress and the {@link RocketHandlingMotion}
 * sway, and the head tilts with the rocket's aim. The body and head roll
 * written here are restored before the next animation pass.
 */
@Mixin(PlayerModel.class)
abstract class RocketCarryModelMixin {

    /** Set while the body and head roll are overridden; restored at the next setupAnim. */
    @Unique
    private boolean aegis$handledRoll;

    /**
     * Body roll as vanilla left it, written back at the next HEAD so the overwrite never
     * accumulates across frames.
     */
    @Unique
    private float aegis$baseRoll;

    /**
     * Head roll before the aim tilt; restored the same way as the body roll.
     */
    @Unique
    private float aegis$headRoll;

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("HEAD"))
    private void aegis$resetRocket(LivingEntity entity, float limbSwing, float amount, float age, float yaw, float pitch, CallbackInfo ci) {
        // Restore only when the previous pass changed the rolls, so frames without a carry leave
        // vanilla roll alone.
        if (aegis$handledRoll) {
            final PlayerModel<?> model = (PlayerModel<?>) (Object) this;
            model.f_102810_.f_104205_ = aegis$baseRoll;
            model.f_102808_.f_104205_ = aegis$headRoll;
            aegis$handledRoll = false;
        }
    }

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void aegis$rocket(LivingEntity entity, float limbSwing, float amount, float age, float yaw, float pitch, CallbackInfo ci) {
        if (!RocketCarryClient.ownsHands(entity)) {
            return;
        }
        final PlayerModel<?> m = (PlayerModel<?>) (Object) this;
        final float pt = Minecraft.m_91087_().m_91296_();
        final float t = RocketCarryClient.progress(entity, pt);
        final RocketHandlingMotion.Body body = RocketCarryClient.body(entity, pt);
        // Body turns up to 32° as the carry eases through 18–43, plus the handling sway.
        m.f_102810_.f_104204_ = 0.55850536f * RocketCarryMotion.ease(t, 18f, 43f) + body.yaw();
        // Capture the roll before it is replaced below; capturing after would restore the
        // overridden value.
        aegis$baseRoll = m.f_102810_.f_104205_;
        aegis$handledRoll = true;
        // Pitch is added onto vanilla's value rather than replacing it, so it needs no restore;
        // vanilla recomputes it each pass.
        m.f_102810_.f_104203_ += body.pitch();
        m.f_102810_.f_104205_ = body.roll();
        // Captured before the subtraction so the restore removes the aim tilt.
        aegis$headRoll = m.f_102808_.f_104205_;
        // Tilt the head with the rocket's aim.
        m.f_102808_.f_104205_ -= RocketCarryClient.aim(entity, pt) * 0.045f;
        // Hat and jacket copy head and body only after all changes, so the outer layers match.
        m.f_102809_.m_104315_(m.f_102808_);
        m.f_103378_.m_104315_(m.f_102810_);
    }
}
