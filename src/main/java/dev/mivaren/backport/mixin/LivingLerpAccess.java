/*
 * Exposes LivingEntity's lerpX, lerpY and lerpZ fields through getter-only accessors, so outside
 * code can read them but not write them.
 */
package dev.mivaren.backport.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingLerpAccess {
    @Accessor("lerpX")
    double aegis$lerpX();

    @Accessor("lerpY")
    double aegis$lerpY();

    @Accessor("lerpZ")
    double aegis$lerpZ();
}
