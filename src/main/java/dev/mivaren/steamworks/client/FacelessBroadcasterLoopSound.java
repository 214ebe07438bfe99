/*
 * Keeps two sounds, a monitor loop and a speaker loop, playing at each player in the client level
 * for whom FacelessBroadcasterSystem.isActive holds. clientTick runs once per client tick. It
 * starts a pair when a player becomes active or when an existing pair has stopped, stops pairs for
 * inactive players and for players no longer in the level, and drops everything when the level
 * changes. Each instance also checks its player on its own tick and stops itself, so a pair can
 * end between clientTick calls. playing reports whether both halves are still running.
 */
package dev.mivaren.steamworks.client;

import dev.mivaren.steamworks.FacelessBroadcasterSystem;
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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

/**
 * Looping monitor and speaker sounds that follow each player with an active Faceless Broadcaster.
 */
final class FacelessBroadcasterLoopSound extends AbstractTickableSoundInstance {
    /**
     * Pairs keyed by entity id; an entry lives only while clientTick treats its player as active,
     * and all entries are cleared on a level change.
     */
    private static final Map<Integer, Playing> ACTIVE = new HashMap<>();
    /**
     * Level that the ACTIVE entries belong to; it is compared by identity, so any new ClientLevel
     * instance flushes every old sound.
     */
    private static ClientLevel activeLevel;

    private final Player player;
    private final float loudness;
    private final double heightFraction;

    /**
     * loudness becomes the fixed volume and heightFraction places the sound up the player's body;
     * updatePosition runs here so the sound starts at the player rather than at the origin.
     */
    private FacelessBroadcasterLoopSound(Player player, SoundEvent sound, float loudness, double heightFraction) {
        super(sound, SoundSource.PLAYERS, RandomSource.m_216327_());
        this.player = player;
        this.loudness = loudness;
        this.heightFraction = heightFraction;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119580_ = SoundInstance.Attenuation.LINEAR;
        updatePosition();
    }

    static void clientTick(Minecraft minecraft) {
        ClientLevel level = minecraft.f_91073_;
        // A null level always flushes, which stops everything when the world is left and resets
        // activeLevel to null.
        if (level == null || activeLevel != level) {
            stopAll();
            activeLevel = level;
        }
        if (level == null) return;

        Set<Integer> present = new HashSet<>();
        for (Player player : level.m_6907_()) {
            int id = player.m_19879_();
            present.add(id);
            boolean active = FacelessBroadcasterSystem.isActive(player);
            Playing pair = ACTIVE.get(id);
            // A pair where either half stopped is restarted whole, and the surviving half is
            // stopped first so two copies never overlap.
            if (active && (pair == null || pair.isStopped())) {
                if (pair != null) pair.stop();
                // The monitor sits higher (0.88 of height) and slightly quieter than the speakers
                // (0.60 of height, 0.624 volume).
                FacelessBroadcasterLoopSound monitor = new FacelessBroadcasterLoopSound(player,
                        SteamworksArmorMod.FACELESS_BROADCASTER_MONITOR_LOOP_SOUND.get(), 0.60F, 0.88D);
                FacelessBroadcasterLoopSound speakers = new FacelessBroadcasterLoopSound(player,
                        SteamworksArmorMod.FACELESS_BROADCASTER_SPEAKER_LOOP_SOUND.get(), 0.624F, 0.60D);
                ACTIVE.put(id, new Playing(monitor, speakers));
                minecraft.m_91106_().m_120367_(monitor);
                minecraft.m_91106_().m_120367_(speakers);
            } else if (!active && pair != null) {
                // Pairs of inactive players are stopped and forgotten here, even if their own tick
                // already stopped them.
                pair.stop();
                ACTIVE.remove(id);
            }
        }
        // Second pass for players that left the level, since the loop above only visits players
        // still present.
        Iterator<Map.Entry<Integer, Playing>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Playing> entry = iterator.next();
            if (!present.contains(entry.getKey())) {
                entry.getValue().stop();
                iterator.remove();
            }
        }
    }

    /**
     * True only if the pair exists, neither half has stopped, and the sound manager reports both
     * as playing.
     */
    static boolean playing(int id) {
        Playing pair = ACTIVE.get(id);
        return pair != null && !pair.isStopped()
                && Minecraft.m_91087_().m_91106_().m_120403_(pair.monitor())
                && Minecraft.m_91087_().m_91106_().m_120403_(pair.speakers());
    }

    @Override
    public void m_7788_() {
        // The sound stops itself once the player is removed or the broadcaster ends; clientTick
        // later restarts or drops the pair.
        if (!this.player.m_213877_() && FacelessBroadcasterSystem.isActive(this.player)) {
            updatePosition();
        } else {
            this.m_119609_();
        }
    }

    private void updatePosition() {
        this.f_119575_ = this.player.m_20185_();
        // Example: if m_20206_ returns 1.8, the monitor sits 1.584 above the player's y and the
        // speakers sit 1.08 above it.
        this.f_119576_ = this.player.m_20186_() + this.player.m_20206_() * this.heightFraction;
        this.f_119577_ = this.player.m_20189_();
        this.f_119573_ = this.loudness;
        this.f_119574_ = 1.0F;
    }

    private static void stopAll() {
        for (Playing pair : ACTIVE.values()) pair.stop();
        ACTIVE.clear();
    }

    private record Playing(FacelessBroadcasterLoopSound monitor, FacelessBroadcasterLoopSound speakers) {
        /**
         * Either half stopping marks the whole pair as stopped, and that is what triggers a full
         * restart in clientTick.
         */
        boolean isStopped() { return this.monitor.m_7801_() || this.speakers.m_7801_(); }
        void stop() { this.monitor.m_119609_(); this.speakers.m_119609_(); }
    }
}
