package dev.mivaren.backport.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Scales a player's jump power, block jump factor included, by the jump
 * attribute's value relative to vanilla's base jump power of 0.42. The jump
 * boost effect is added to it afterwards and is not scaled.
 */
@Mixin(LivingEntity.class)
public abstract class PlayerJumpStrengthMixin {

    /**
     * Adjusts the value vanilla already computed, so block jump factors stay included.
     */
    @Inject(method = "getJumpPower", at = @At("RETURN"), cancellable = true)
    private void aegis$jump(CallbackInfoReturnable<Float> ci) {
        // Only players are scaled; other living entities keep vanilla's jump power.
        if ((Object) this instanceof Player player) {
            AttributeInstance attribute = player
                .m_21051_(Attributes.f_22288_);
            if (attribute != null) {
                double multiplier = attribute.m_22135_();
                // With vanilla 0.42 and attribute 0.84: 0.42 * 0.84 / 0.42 = 0.84.
                ci.setReturnValue((float) (ci.getReturnValue()
                    * multiplier / 0.42));
            }
        }
    }
}
