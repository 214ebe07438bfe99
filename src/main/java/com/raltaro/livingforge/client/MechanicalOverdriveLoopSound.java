/*
 * Plays a looping client sound that follows a player while they wear a full set and have overdrive
 * ticks left. Each tick it stops itself when any condition fails, moves to the player, and sets
 * volume and pitch from how far the remaining ticks have fallen through the redline duration.
 */
package com.raltaro.livingforge.client;

import com.raltaro.livingforge.LivingForgeMod;
import com.raltaro.livingforge.MechanicalPressure;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

public final class MechanicalOverdriveLoopSound extends AbstractTickableSoundInstance {
    private final Player wearer;

    public MechanicalOverdriveLoopSound(final Player wearer) {
        super((SoundEvent) LivingForgeMod.OVERDRIVE_LOOP_SOUND.get(), SoundSource.PLAYERS, RandomSource.create());
        this.wearer = wearer;
        this.looping = true;
        this.delay = 0;
        this.volume = 0.56F;
        this.pitch = 0.98F;
        this.updatePosition();
    }

    @Override
    public void tick() {
        final int remaining = MechanicalPressure.getOverdriveTicks(this.wearer);
        if (!this.wearer.isAlive() || this.wearer.isRemoved() || !MechanicalPressure.hasFullSet(this.wearer) || remaining <= 0) {
            this.stop();
            return;
        }

        this.updatePosition();
        // Fade out over the last 12 ticks; ramp volume and pitch up as the redline phase progresses.
        final float fadeOut = Mth.clamp(remaining / 12.0F, 0.0F, 1.0F);
        // Max(1, …) avoids dividing by zero; with a duration of 100 and 25 ticks left, progress is
        // 0.75.
        final float redlineProgress = Mth.clamp(
                (LivingForgeMod.redlineDuration() - remaining) / (float) Math.max(1, LivingForgeMod.redlineDuration()),
                0.0F,
                1.0F
        );
        // At progress 0.75 with 6 ticks left, fadeOut is 0.5, giving (0.56 + 0.105) * 0.5 =
        // 0.3325.
        this.volume = (0.56F + (redlineProgress * 0.14F)) * fadeOut;
        // Base pitch climbs from 0.975 to 1.165, with a sine wobble whose size and speed also grow
        // with progress.
        this.pitch = 0.975F
                + (redlineProgress * 0.19F)
                + ((0.018F + (redlineProgress * 0.012F)) * Mth.sin(this.wearer.tickCount * (0.11F + (redlineProgress * 0.055F))));
    }

    private void updatePosition() {
        this.x = this.wearer.getX();
        // Places the sound at 62% of the player's hitbox height.
        this.y = this.wearer.getY() + (this.wearer.getBbHeight() * 0.62D);
        this.z = this.wearer.getZ();
    }
}
