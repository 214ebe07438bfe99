/*
 * Plays one fading loop for each player who is within 12 blocks of the local player, wears the
 * full PressureSystem set and has Overdrive ticks left. clientTick runs every client tick. It
 * first clears all sounds on a level change, when the master or players channel is muted, or when
 * m_91265_ is non-null, and it does nothing more while m_91104_ is true. Otherwise it starts or
 * restarts the sound of each eligible player and forgets players who left the level. Each
 * instance's own tick ramps its fade up and down and stops itself at zero, and only then does
 * clientTick remove its entry.
 */
package dev.mivaren.steamworks.client;

import dev.mivaren.steamworks.PressureSystem;
import dev.mivaren.steamworks.SteamworksArmorMod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

/**
 * One looping sound per nearby player in Overdrive, faded out when Overdrive ends.
 */
final class OverdriveLoopSound extends AbstractTickableSoundInstance {
    /**
     * One sound per entity id; entries of ineligible players stay here while they fade out.
     */
    private static final Map<Integer, OverdriveLoopSound> ACTIVE = new HashMap<>();
    private static ClientLevel activeLevel;

    private final Player player;
    /**
     * Fade level clamped to 0..1; it starts at 0 and only the tick method moves it.
     */
    private float fade;

    private OverdriveLoopSound(Player player) {
        super(SteamworksArmorMod.OVERDRIVE_LOOP_SOUND.get(), SoundSource.PLAYERS, RandomSource.m_216327_());
        this.player = player;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119580_ = SoundInstance.Attenuation.LINEAR;
        // A tiny nonzero volume until the first tick computes one from the fade.
        this.f_119573_ = 0.002F;
        updatePosition();
    }

    static void clientTick(Minecraft minecraft) {
        ClientLevel level = minecraft.f_91073_;
        // Drop every tracked sound when the level changes or is left.
        if (level == null || activeLevel != level) {
            stopAll(minecraft);
            activeLevel = level;
        }
        if (level == null) return;
        // In these cases sounds stop outright, with no fade.
        if (minecraft.f_91066_.m_92147_(SoundSource.MASTER) <= 0.0F
                || minecraft.f_91066_.m_92147_(SoundSource.PLAYERS) <= 0.0F
                || minecraft.m_91265_() != null) {
            stopAll(minecraft);
            return;
        }
        // While m_91104_ is true, the tracked sounds are left exactly as they are.
        if (minecraft.m_91104_()) return;

        // Start or restart a sound for every eligible player in the level each tick.
        Set<Integer> present = new HashSet<>();
        for (Player player : level.m_6907_()) {
            int id = player.m_19879_();
            present.add(id);
            boolean active = eligible(player);
            OverdriveLoopSound sound = ACTIVE.get(id);
            // A sound is also restarted when the id now maps to a different Player object, or when
            // the sound manager no longer reports it as playing even though it is not marked
            // stopped.
            if (active && (sound == null || sound.m_7801_() || sound.player != player
                    || !minecraft.m_91106_().m_120403_(sound))) {
                // The old instance is stopped in the sound manager first, so it cannot keep
                // playing alongside its replacement.
                if (sound != null) minecraft.m_91106_().m_120399_(sound);
                sound = new OverdriveLoopSound(player);
                ACTIVE.put(id, sound);
                minecraft.m_91106_().m_120367_(sound);
            } else if (!active && sound != null && sound.m_7801_()) {
                ACTIVE.remove(id);
            }
        }
        Iterator<Map.Entry<Integer, OverdriveLoopSound>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, OverdriveLoopSound> entry = iterator.next();
            if (!present.contains(entry.getKey())) {
                entry.getValue().m_119609_();
                // Also stop it in the sound manager so it is removed right away.
                minecraft.m_91106_().m_120399_(entry.getValue());
                iterator.remove();
            }
        }
    }

    /**
     * True only for a tracked sound that has not stopped and that the sound manager still reports
     * as playing.
     */
    static boolean playing(int id) {
        OverdriveLoopSound sound = ACTIVE.get(id);
        return sound != null && !sound.m_7801_() && Minecraft.m_91087_().m_91106_().m_120403_(sound);
    }

    @Override
    public void m_7788_() {
        // Stops at once, with no fade, if the client level no longer matches the player's level or
        // the player was removed.
        if (Minecraft.m_91087_().f_91073_ != this.player.m_9236_() || this.player.m_213877_()) {
            this.m_119609_();
            return;
        }
        // Fade rises 0.1 per tick while eligible and falls 0.25 per tick otherwise. A fade-in
        // therefore takes 10 ticks, and a fade-out from full takes 4 (0.75, 0.5, 0.25, 0.0).
        float target = eligible(this.player) ? 0.1F : -0.25F;
        this.fade = Mth.m_14036_(this.fade + target, 0.0F, 1.0F);
        if (this.fade <= 0.0F) {
            this.m_119609_();
            return;
        }
        // Smoothstep the fade into the volume.
        this.f_119573_ = 0.95F * this.fade * this.fade * (3.0F - 2.0F * this.fade);
        updatePosition();
    }

    private void updatePosition() {
        this.f_119575_ = this.player.m_20185_();
        // The sound sits three quarters of the way up the player's m_20206_ height.
        this.f_119576_ = this.player.m_20186_() + this.player.m_20206_() * 0.75D;
        this.f_119577_ = this.player.m_20189_();
        this.f_119574_ = 1.0F;
    }

    private static boolean eligible(Player player) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Checked each tick by clientTick and by the sound's own tick, so moving out of range,
        // losing the full set or running out of Overdrive starts the fade-out; the distance is
        // compared squared.
        return player.m_6084_() && !player.m_5833_() && !player.m_213877_()
                && minecraft.f_91074_ != null
                && minecraft.f_91074_.m_20280_(player) <= 144.0D  // 12 blocks
                && PressureSystem.hasFullSet(player)
                && PressureSystem.getOverdriveTicks(player) > 0;
    }

    /**
     * Each sound is stopped both on the instance and in the sound manager so none lingers, and
     * then ACTIVE is emptied.
     */
    private static void stopAll(Minecraft minecraft) {
        for (OverdriveLoopSound sound : ACTIVE.values()) {
            sound.m_119609_();
            minecraft.m_91106_().m_120399_(sound);
        }
        ACTIVE.clear();
    }
}
