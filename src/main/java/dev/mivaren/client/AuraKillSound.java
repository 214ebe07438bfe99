package dev.mivaren.client;

import dev.mivaren.MivaRen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;

/**
 * Client-only playback of the aura kill impact. The sound is non-attenuated and relative to the
 * listener; the last four instances are kept so they can be stopped when their slot is reused.
 */
public final class AuraKillSound {
    /**
     * Ring of the four most recent impacts; a slot's old instance is stopped before it is
     * overwritten, so at most four play at once.
     */
    private static final SoundInstance[] tails = new SoundInstance[4];
    private static int next;
    private static int cooldown;
    private static boolean pending;

    private AuraKillSound() {
    }

    public static void offer() {
        pending = true;
    }

    /**
     * Stops every kept instance and clears the request, cooldown and ring position, so playback
     * restarts from slot zero.
     */
    public static void reset() {
        SoundManager sounds = Minecraft.m_91087_().m_91106_();
        for (int i = 0; i < tails.length; i++) {
            if (tails[i] != null) sounds.m_120399_(tails[i]);
            tails[i] = null;
        }
        pending = false;
        cooldown = 0;
        next = 0;
    }

    /** Plays a pending impact at most once every four calls; muted sound channels clear all state. */
    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.m_92147_(SoundSource.PLAYERS) <= 0.0F
                || mc.f_91066_.m_92147_(SoundSource.MASTER) <= 0.0F) {
            reset();
            return;
        }
        // Counting down before the check means a sound plays at most once every four ticks, even
        // when offers arrive on every tick.
        if (cooldown > 0) cooldown--;
        boolean requested = pending;
        // The request is consumed even while cooling down, so offers made during the cooldown are
        // dropped, not queued.
        pending = false;
        if (!requested || cooldown > 0) return;

        SoundManager sounds = mc.m_91106_();
        if (tails[next] != null) sounds.m_120399_(tails[next]);
        SoundInstance sound = new SimpleSoundInstance(
                MivaRen.id("aura_kill_impact"),
                SoundSource.PLAYERS,
                0.65F,
                1.0F,
                SoundInstance.m_235150_(),
                false,
                0,
                SoundInstance.Attenuation.NONE,
                0.0,
                0.0,
                0.0,
                true);
        tails[next] = sound;
        next = (next + 1) % tails.length;
        cooldown = 4;
        sounds.m_120367_(sound);
    }
}
