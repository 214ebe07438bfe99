package dev.mivaren.taran.mixin.client;

import dev.mivaren.client.BerserkerLocomotion;
import dev.mexer.ivorytyrant.client.JudgeLocomotion;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the locomotion clients defer native footsteps and replay them later. */
@Mixin(Player.class)
abstract class BerserkerStepSoundMixin implements BerserkerLocomotion.NativeSteps {
    /**
     * Shadow of the vanilla step-sound method; calling it runs the HEAD injection below again, so a
     * replayed step passes only because the replaying client has set its emitting flag.
     */
    @Shadow
    protected abstract void m_7355_(BlockPos pos, BlockState state);

    /**
     * Either locomotion client may claim the step; once claimed, vanilla plays nothing now and the
     * client replays it later.
     */
    @Inject(method = "playStepSound", at = @At("HEAD"), cancellable = true)
    private void aegis$deferSurfaceStep(BlockPos pos, BlockState state, CallbackInfo callback) {
        if (BerserkerLocomotion.deferStep((Player) (Object) this, pos, state)
                || JudgeLocomotion.deferStep((Player) (Object) this, pos, state)) callback.cancel();
    }

    @Override
    @Unique
    public void aegis$playQueuedStep(BlockPos position, BlockState state) {
        // The shadowed call re-enters the HEAD injection; the replaying client's emitting flag makes
        // its deferStep return false, so a queued step is never deferred a second time.
        m_7355_(position, state);
    }
}
