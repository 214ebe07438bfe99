/*
 * Skips a mob's whole server AI step for each tick in which FacelessBroadcasterSystem reports that
 * mob stunned.
 */
package dev.mivaren.compat.mixin;

import dev.mivaren.steamworks.FacelessBroadcasterSystem;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class FacelessBroadcasterMobAiMixin {
    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void aegis$pauseSignalTarget(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class does not extend Mob at compile
        // time, and cancelling at HEAD skips the vanilla body entirely.
        if (FacelessBroadcasterSystem.isStunned((Mob) (Object) this)) ci.cancel();
    }
}
