/*
 * Keeps one looping rift sound per eligible nearby wearer in LOOPS, keyed by entity id, and
 * reconciles it each client tick. tick first drops every loop when the level changes or
 * requestReload was called, stops all loops while master or player volume is zero, then prunes
 * loops that are done, and finally starts a loop for each eligible player that lacks a current
 * one. logout and stopAll share the same cancel-then-stop path, while liveLoops and loopFor give
 * read access to the map.
 */
package dev.mivaren.client;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.mechanic.ParallaxVisualState;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class ParallaxRiftSounds {
    /**
     * Keyed by m_19879_; the Player held by each loop is compared by identity in tick, so a new
     * Player object under a reused id replaces the old entry.
     */
    private static final Map<Integer, ParallaxRiftLoopSound> LOOPS = new HashMap<>();

    private static ClientLevel level;
    /**
     * volatile so a write from a thread other than the tick thread is seen by tick, which is the
     * only place the flag is read and cleared.
     */
    private static volatile boolean reloadRequested;

    private ParallaxRiftSounds() {
    }

    public static void requestReload() {
        reloadRequested = true;
    }

    /**
     * Every condition must hold, including the full Parallax set, a positive active tick count
     * from ClientParallaxState for this id, and f_91074_.m_20280_(wearer) at most 144.0D.
     */
    static boolean eligible(Player wearer) {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null
                && mc.f_91074_ != null
                && wearer.m_9236_() == mc.f_91073_
                && !wearer.m_213877_()
                && wearer.m_6084_()
                && !wearer.m_5833_()
                && mc.f_91074_.m_20280_(wearer) <= 144.0D
                && ParallaxVisualState.hasFullSet(wearer)
                && ClientParallaxState.activeTicks(wearer.m_19879_()) > 0;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Reference comparison catches both a new level and a switch to null; level is stored
        // before the null check below, so the reset runs once per change.
        if (level != mc.f_91073_ || reloadRequested) {
            stopAll();
            level = mc.f_91073_;
            reloadRequested = false;
        }
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) {
            return;
        }

        // Zero in either category stops every loop, so loops start fresh once sound is turned back
        // up.
        boolean muted = mc.f_91066_.m_92147_(SoundSource.MASTER) <= 0.0F
                || mc.f_91066_.m_92147_(SoundSource.PLAYERS) <= 0.0F;
        if (muted) {
            stopAll();
            return;
        }

        SoundManager soundManager = mc.m_91106_();
        // A loop stays only while m_7801_ is false and m_120403_ still reports it; otherwise it is
        // cancelled, stopped and removed from the map.
        LOOPS.values().removeIf(loop -> {
            if (!loop.m_7801_() && soundManager.m_120403_(loop)) {
                return false;
            }
            loop.cancel();
            soundManager.m_120399_(loop);
            return true;
        });
        // Start no new loops while an overlay is shown.
        if (mc.m_91265_() != null) {
            return;
        }

        for (Player wearer : mc.f_91073_.m_6907_()) {
            if (!eligible(wearer)) {
                continue;
            }
            ParallaxRiftLoopSound existing = LOOPS.get(wearer.m_19879_());
            // Same id and same Player object means the loop is current; an old loop under the id
            // is stopped before its replacement is stored and played.
            if (existing != null && existing.wearer() == wearer) {
                continue;
            }
            if (existing != null) {
                existing.cancel();
                soundManager.m_120399_(existing);
            }
            ParallaxRiftLoopSound sound = new ParallaxRiftLoopSound(wearer);
            LOOPS.put(wearer.m_19879_(), sound);
            soundManager.m_120367_(sound);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        stopAll();
        level = null;
    }

    private static void stopAll() {
        for (ParallaxRiftLoopSound sound : LOOPS.values()) {
            sound.cancel();
            Minecraft.m_91087_().m_91106_().m_120399_(sound);
        }
        LOOPS.clear();
    }

    static int liveLoops() {
        return LOOPS.size();
    }

    static ParallaxRiftLoopSound loopFor(int wearerId) {
        return LOOPS.get(wearerId);
    }
}
