/*
 * Handles hammer feedback packets on the client: plays their sounds and records when the local
 * player's own recoil began, which camera turns into a pitch and roll shake. All state is static
 * and tied to the current client level. check runs first in accept, camera and tick, and wipes the
 * state whenever the level object changes. accept writes started, serial and ridge, and camera
 * reads them against the player's current hammer state. tick clears them when the player is
 * missing, dead or not the camera entity.
 */
package dev.mivaren.client;

import dev.mivaren.backport.CollectionsCompat;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.config.ClientConfig;
import dev.mivaren.network.HammerFeedbackPayload;
import dev.mivaren.network.HammerStatePayload;
import dev.mivaren.registry.ModSounds;

import java.util.LinkedHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class HammerImpactFeedback {
    /**
     * Identifies one feedback event, so a repeated payload plays only once.
     */
    private record Key(long action, int index) {
    }

    /**
     * Insertion-ordered, so trimming from the front drops the oldest keys first.
     */
    private static final LinkedHashSet<Key> SEEN = new LinkedHashSet<>();
    /**
     * Kept only for the identity comparison in check.
     */
    private static Object level;
    /**
     * Negative infinity makes any later age infinite, which falls outside the impact window and
     * gives no shake.
     */
    private static double started = Double.NEGATIVE_INFINITY;
    private static int serial = -1;
    private static boolean ridge;
    private static long soundTick = Long.MIN_VALUE;
    private static int rubbleThisTick;

    private HammerImpactFeedback() {
    }

    private static void check() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (current != level) {
            level = current;
            SEEN.clear();
            started = Double.NEGATIVE_INFINITY;
            serial = -1;
            soundTick = Long.MIN_VALUE;
            rubbleThisTick = 0;
        }
    }

    private static double time() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_.m_46467_() + (double) mc.m_91296_();
    }

    public static void accept(HammerFeedbackPayload payload) {
        check();
        Minecraft mc = Minecraft.m_91087_();
        // SEEN.add is the last test, so payloads rejected for other reasons are not recorded, and
        // a duplicate is dropped only after passing the rest. Payloads more than 20 ticks from the
        // level's game time are ignored.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !payload.valid()
                || !payload.dimension().equals(mc.f_91073_.m_46472_().m_135782_())
                || mc.f_91074_.m_20238_(payload.point()) > 1024D
                || Math.abs(mc.f_91073_.m_46467_() - payload.time()) > 20L
                || !SEEN.add(new Key(payload.action(), payload.index()))) {
            return;
        }
        while (SEEN.size() > 512) {
            CollectionsCompat.removeFirst(SEEN);
        }
        HammerStatePayload state = HammerClient.state(mc.f_91074_);
        // Recoil is recorded only for the local player's own attack in phase 4 or 5 with a
        // matching serial, and only while the camera is that player.
        if (payload.recoil()
                && payload.attacker() == mc.f_91074_.m_19879_()
                && state != null
                && state.serial() == payload.serial()
                && (state.phase() == 4 || state.phase() == 5)
                && mc.m_91288_() == mc.f_91074_) {
            started = time();
            serial = payload.serial();
            ridge = payload.ridge();
        }
        // The rubble counter resets whenever the game tick changes, so at most two kind-4 sounds
        // play per tick. Recoil above is still recorded for payloads dropped here.
        if (soundTick != mc.f_91073_.m_46467_()) {
            soundTick = mc.f_91073_.m_46467_();
            rubbleThisTick = 0;
        }
        if (payload.kind() == 4 && ++rubbleThisTick > 2) {
            return;
        }
        HammerSoundProfile profile = HammerSoundProfile.select(payload.kind(),
                payload.ridge(), payload.recoil());
        SoundEvent sound = switch (profile) {
            case SWOOSH -> ModSounds.HAMMER_SWING.get();
            case RIDGE_SWOOSH -> ModSounds.HAMMER_RIDGE_SWING.get();
            case HIT -> ModSounds.HAMMER_HIT.get();
            case STONE -> ModSounds.HAMMER_IMPACT_HARD.get();
            case EARTH -> ModSounds.HAMMER_IMPACT_SOFT.get();
            case HEAVY_HIT -> ModSounds.HAMMER_HEAVY_HIT.get();
            case HEAVY_STONE -> ModSounds.HAMMER_HEAVY_HARD.get();
            case HEAVY_EARTH -> ModSounds.HAMMER_HEAVY_SOFT.get();
            case ROCKS -> ModSounds.HAMMER_RUMBLE.get();
        };
        // The pitch spread is fixed for each event: HammerGroundMotion.unit of action*719 +
        // index*97, times 0.03, added to 0.985.
        float pitch = 0.985F + (float)HammerGroundMotion.unit(
                payload.action() * 719L + payload.index() * 97L) * 0.03F;
        // The local player's own kind-0 sound, heard from their own view, plays relative to the
        // listener without attenuation. All other sounds play at the payload point.
        if (payload.kind() == 0
                && payload.attacker() == mc.f_91074_.m_19879_()
                && mc.m_91288_() == mc.f_91074_) {
            mc.m_91106_().m_120367_(new SimpleSoundInstance(sound.m_11660_(), SoundSource.PLAYERS,
                    profile.volume(payload.recoil()), pitch, SoundInstance.m_235150_(),
                    false, 0, SoundInstance.Attenuation.NONE, 0D, 0D, 0D, true));
        } else {
            mc.f_91073_.m_7785_(payload.point().f_82479_, payload.point().f_82480_,
                    payload.point().f_82481_, sound, SoundSource.PLAYERS,
                    profile.volume(payload.recoil()), pitch, false);
        }
    }

    /**
     * Shake for this render frame, or NONE when there is no matching recoil.
     */
    public static HammerImpactMotion.Sample camera(float partial) {
        check();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()
                || !HammerClient.ownsHands(mc.f_91074_)) {
            return HammerImpactMotion.Sample.NONE;
        }
        HammerStatePayload state = HammerClient.state(mc.f_91074_);
        if (state == null || state.serial() != serial) {
            return HammerImpactMotion.Sample.NONE;
        }
        // Age is game time plus the partial tick minus the recoil start. While started is unset
        // the age is infinite, so sample returns NONE.
        HammerImpactMotion.Sample raw = HammerImpactMotion.sample(
                (float)(mc.f_91073_.m_46467_() + (double) partial - started), ridge);
        float strength = ClientConfig.hammerImpactIntensity();
        // Scaled by the configured intensity. Roll is mirrored for non-ridge impacts when the
        // state's variant is 2.
        return new HammerImpactMotion.Sample(raw.pitch() * strength,
                raw.roll() * strength * (ridge || state.variant() != 2 ? 1F : -1F));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        check();
        Minecraft mc = Minecraft.m_91087_();
        // Drops the recorded recoil when there is no live player acting as the camera entity, so
        // camera stops returning a shake.
        if (mc.f_91074_ == null || !mc.f_91074_.m_6084_() || mc.m_91288_() != mc.f_91074_) {
            started = Double.NEGATIVE_INFINITY;
            serial = -1;
        }
    }
}
