/*
 * Drives the call-out queue from the client tick. A cue starts playing only once the previous one
 * is no longer busy, and low volume settings cancel everything. holdTicks keeps a started sound
 * counted as busy for its length plus three ticks, even before the sound manager reports it.
 */
package dev.mivaren.client;

import dev.mivaren.MivaRen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

/** Plays one queued Aura Armor call-out at a time on the voice channel. */
public final class AuraAnnouncer {
    private static final AuraAnnouncerQueue QUEUE = new AuraAnnouncerQueue();
    private static SoundInstance playing;
    private static int holdTicks;

    private AuraAnnouncer() {
    }

    /**
     * count and previous are passed on unchanged; the queue picks the cue.
     */
    public static void offer(int count, int previous) { QUEUE.offer(count, previous); }

    public static void reset() {
        QUEUE.clear();
        holdTicks = 0;
        if (playing != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(playing);
            playing = null;
        }
    }

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.m_92147_(SoundSource.VOICE) <= 0
                || mc.f_91066_.m_92147_(SoundSource.MASTER) <= 0) { reset(); return; }
        if (holdTicks > 0) holdTicks--;
        // A sound counts as busy while its hold lasts or while the sound manager still reports it.
        boolean busy = playing != null && (holdTicks > 0 || mc.m_91106_().m_120403_(playing));
        if (!busy) playing = null;
        // The queue is ticked even while busy, so a pending cue keeps ageing toward its 40-tick
        // expiry.
        AuraAnnouncerQueue.Cue cue = QUEUE.tick(busy);
        if (cue == null) return;
        playing = new SimpleSoundInstance(MivaRen.id("aura_voice_" + cue.key), SoundSource.VOICE,
                0.7F, 1, SoundInstance.m_235150_(), false, 0,
                SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        holdTicks = cue.durationTicks + 3;
        mc.m_91106_().m_120367_(playing);
    }
}
