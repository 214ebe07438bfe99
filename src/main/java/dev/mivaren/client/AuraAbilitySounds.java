/*
 * Plays aura attack sounds on the client from server timeline packets and effect contact packets.
 * state feeds each player's AuraSoundTimeline, and tick advances every timeline and retires
 * finished sounds. Both turn timeline flags into activate, swipe and deactivate cues through emit,
 * while contact adds hit sounds. All live cues sit in one list that caps voices and lets a new cue
 * fade older ones of the same owner and kind. That list is flushed, together with all other state,
 * whenever the client level changes.
 */
package dev.mivaren.client;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.CollectionsCompat;
import dev.mivaren.mechanic.AuraProgress;
import dev.mivaren.network.AuraCombatPayload;
import dev.mivaren.network.AuraEffectPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Aura attack audio driven by each player's server timeline. */
public final class AuraAbilitySounds {
    /**
     * Timelines keyed by entity id; at most 64 are ever created.
     */
    private static final Map<Integer, AuraSoundTimeline> STATES = new HashMap<>();
    /**
     * Every live cue, oldest first, which is the order eviction relies on.
     */
    private static final List<Cue> TAILS = new ArrayList<>();
    /**
     * Recent contact event ids in arrival order, trimmed to 256 by dropping the oldest, so repeats
     * are ignored.
     */
    private static final LinkedHashSet<Long> CONTACTS = new LinkedHashSet<>();
    /**
     * Last seen client level, compared by identity to detect a change.
     */
    private static Object level;
    private static final int MAX_VOICES = 24;
    private static final boolean QA = Boolean.getBoolean("aegis.aura.sound-qa");
    /**
     * Play counts by cue kind: 0 activate, 1 swipe, 2 hit, 3 deactivate.
     */
    private static final int[] played = new int[4];
    /**
     * Swipe counts by variant, so variants are expected to be 0 to 2.
     */
    private static final int[] swings = new int[3];

    private AuraAbilitySounds() {}

    private static void check() {
        Object current = Minecraft.m_91087_().f_91073_;
        // A new level, or none at all, stops every cue and forgets all timelines and contacts,
        // since entity ids from the old level no longer apply.
        if (current != level) {
            for (Cue sound : TAILS) Minecraft.m_91087_().m_91106_().m_120399_(sound);
            TAILS.clear();
            STATES.clear();
            CONTACTS.clear();
            level = current;
        }
    }

    private static Player player(int id) {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null
                && mc.f_91073_.m_6815_(id) instanceof Player p ? p : null;
    }

    private static boolean eligible(Player p) {
        return p != null && p.m_6084_() && !p.m_213877_() && !p.m_5833_()
                && !p.m_20159_() && !p.m_5803_()
                && AuraProgress.hasFullSet(p);
    }

    public static void state(AuraCombatPayload packet) {
        check();
        Player p = player(packet.entityId());
        if (p == null) return;

        // A player who cannot use the aura loses both their sounds and their timeline.
        if (!eligible(p)) {
            stopOwner(packet.entityId());
            STATES.remove(packet.entityId());
            return;
        }

        AuraSoundTimeline clock = STATES.get(p.m_19879_());
        if (clock == null) {
            // No timeline starts from a packet with no time left, nor once 64 players are tracked.
            if (packet.remaining() <= 0 || STATES.size() >= 64) return;
            clock = new AuraSoundTimeline();
            STATES.put(p.m_19879_(), clock);
        }
        emit(p, clock.accept(packet.remaining(), packet.startup(),
                packet.attackAge(), packet.attackSerial(), packet.variant()), clock.variant());
    }

    public static void tick() {
        check();
        Minecraft mc = Minecraft.m_91087_();
        // While the game is paused, timelines do not advance and cues are not pruned.
        if (mc.f_91073_ == null || mc.m_91104_()) return;

        STATES.entrySet().removeIf(entry -> {
            Player p = player(entry.getKey());
            AuraSoundTimeline clock = entry.getValue();
            if (!eligible(p)) {
                stopOwner(entry.getKey());
                return true;
            }
            emit(p, clock.tick(), clock.variant());
            if (!clock.active()) {
                // Timeline ended: fade the owner's activation and swipe sounds.
                for (Cue tail : TAILS) {
                    if (tail.owner == p.m_19879_() && tail.kind < 2) tail.fade();
                }
                return true;
            }
            return false;
        });

        TAILS.removeIf(tail -> {
            // A cue is dropped once it has stopped, once it is four ticks past its lifetime, or
            // after four ticks if the sound manager no longer plays it; for example, a swipe with
            // lifetime 16 goes by trackedAge 21 at the latest.
            boolean done = tail.m_7801_() || ++tail.trackedAge > tail.lifetime + 4
                    || tail.trackedAge > 4 && !mc.m_91106_().m_120403_(tail);
            if (done) mc.m_91106_().m_120399_(tail);
            return done;
        });

        // Muting player or master volume fades every cue instead of cutting it off.
        if (!audible()) for (Cue sound : TAILS) sound.fade();
    }

    private static boolean audible() {
        Options options = Minecraft.m_91087_().f_91066_;
        return options.m_92147_(SoundSource.PLAYERS) > 0F
                && options.m_92147_(SoundSource.MASTER) > 0F;
    }

    private static void emit(Player p, int flags, int variant) {
        // Flag 4 ends the attack: activation and swipe cues fade, then the end cue plays.
        if ((flags & 4) != 0) {
            for (Cue sound : TAILS) {
                if (sound.owner == p.m_19879_() && sound.kind < 2) sound.fade();
            }
            play(p, "aura_deactivate", 3, .6F, 1F, null, 20);
        }
        // Flag 1 starts the attack over, fading every cue of the owner first.
        if ((flags & 1) != 0) {
            stopOwner(p.m_19879_());
            play(p, "aura_activate", 0, .75F, 1F, null, 36);
        }
        if ((flags & 2) != 0) {
            // Variant 0 plays aura_swipe_1 and variant 2 plays aura_swipe_3.
            play(p, "aura_swipe_" + (variant + 1), 1, .72F, 1F, null, 16);
            if (QA) swings[variant]++;
        }
    }

    public static void contact(AuraEffectPayload packet) {
        check();
        Minecraft mc = Minecraft.m_91087_();
        // 2304 is 48 squared, so contacts farther than 48 blocks from the local player, or in
        // another dimension, are ignored.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !packet.valid()
                || !mc.f_91073_.m_46472_().m_135782_().equals(packet.dimension())
                || mc.f_91074_.m_20238_(packet.origin()) > 2304D) return;
        Player p = player(packet.owner());
        // A duplicate event id makes add return false, so each event sounds at most once.
        if (!eligible(p) || !CONTACTS.add(packet.event())) return;
        while (CONTACTS.size() > 256) CollectionsCompat.removeFirst(CONTACTS);
        if (packet.contacts().isEmpty()) return;
        // The primary contact gives the sound position; otherwise the first contact does.
        AuraEffectPayload.Contact contact = packet.contacts().stream()
                .filter(AuraEffectPayload.Contact::primary).findFirst()
                .orElse(packet.contacts().get(0));
        // Pitch rises 0.025 per variant above 1; for example, variant 3 gives 1.05.
        play(p, "aura_hit", 2, .7F, 1F + (packet.variant() - 1) * .025F, contact.point(), 18);
    }

    private static void stopOwner(int id) {
        for (Cue sound : TAILS) {
            if (sound.owner == id) sound.fade();
        }
    }

    private static void play(Player p, String name, int kind, float gain, float pitch,
            Vec3 point, int lifetime) {
        if (!audible()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a point, the cue sits 0.45 below the owner's eyes.
        Vec3 position = point == null ? p.m_146892_().m_82520_(0, -.45, 0) : point;
        Entity camera = mc.m_91288_();
        // 576 is 24 squared, so cues more than 24 blocks from the camera are skipped.
        if (camera == null || camera.m_20238_(position) > 576D) return;

        // Only the local player's own body cues, heard from their own view, play relative to the
        // listener.
        boolean relative = point == null && p == mc.f_91074_ && camera == mc.f_91074_;
        TAILS.removeIf(AbstractTickableSoundInstance::m_7801_);
        // A new cue replaces any cue of the same owner and kind by fading it.
        for (Cue sound : TAILS) {
            if (sound.owner == p.m_19879_() && sound.kind == kind) sound.fade();
        }
        // Fading cues still count toward the cap; if every live cue belongs to the local player,
        // the new cue is dropped.
        if (TAILS.size() >= MAX_VOICES) {
            // Evict the oldest sound not owned by the local player
            Optional<Cue> victim = TAILS.stream()
                    .filter(s -> mc.f_91074_ == null || s.owner != mc.f_91074_.m_19879_()).findFirst();
            if (victim.isEmpty()) return;
            mc.m_91106_().m_120399_(victim.get());
            TAILS.remove(victim.get());
        }

        Cue cue = new Cue(p, name, kind, gain, pitch, position, point == null, relative, lifetime);
        TAILS.add(cue);
        mc.m_91106_().m_120367_(cue);
        if (QA) {
            played[kind]++;
            System.out.println("AURA_ABILITY_SOUND_PLAY kind=" + kind + " name=" + name
                    + " owner=" + p.m_19879_() + " relative=" + relative + " position=" + position);
        }
    }

    public static String qa() {
        return "start=" + played[0] + " swipe=" + played[1] + " hit=" + played[2]
                + " end=" + played[3] + " variants=" + Arrays.toString(swings)
                + " tails=" + TAILS.size() + " states=" + STATES.size();
    }

    private static final class Cue extends AbstractTickableSoundInstance {
        /**
         * kind indexes the played counts and decides which cues a new one fades.
         */
        final int owner, kind, lifetime;
        final boolean follows;
        /**
         * Level the cue started in; the cue stops itself once the client level differs.
         */
        final Object world;
        final float gain;
        /**
         * age is advanced by the cue's own tick toward lifetime, and trackedAge by the outer tick
         * for cleanup.
         */
        int age, trackedAge;
        /**
         * -1 means not fading; otherwise the value counts 3 down to 0.
         */
        int fade = -1;

        Cue(Player p, String name, int kind, float gain, float pitch,
                Vec3 point, boolean follows, boolean relative, int lifetime) {
            super(SoundEvent.m_262824_(MivaRen.id(name)),
                    SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.owner = p.m_19879_();
            this.kind = kind;
            this.gain = gain;
            this.f_119573_ = gain;
            this.f_119574_ = pitch;
            this.follows = follows;
            this.f_119582_ = relative;
            this.lifetime = lifetime;
            this.world = p.m_9236_();
            this.f_119580_ = relative ? SoundInstance.Attenuation.NONE
                    : SoundInstance.Attenuation.LINEAR;
            this.f_119575_ = relative ? 0 : point.f_82479_;
            this.f_119576_ = relative ? 0 : point.f_82480_;
            this.f_119577_ = relative ? 0 : point.f_82481_;
        }

        void fade() {
            // Only the first call starts the fade, so repeated calls do not stretch it.
            if (fade < 0) fade = 3;
        }

        @Override
        public void m_7788_() {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ != world) {
                m_119609_();
                return;
            }
            Player p = player(owner);
            if (!eligible(p) || !audible() || ++age >= lifetime) fade();
            if (fade >= 0) {
                // Volume goes gain, 2/3, 1/3, then 0 on the fourth tick, when the cue stops.
                f_119573_ = gain * (fade / 3F);
                if (fade-- == 0) {
                    m_119609_();
                    return;
                }
            }
            // Body cues track the owner's position each tick, while relative cues stay at the
            // listener.
            if (follows && p != null && !f_119582_) {
                f_119575_ = p.m_20185_();
                f_119576_ = p.m_20188_() - .45;
                f_119577_ = p.m_20189_();
            }
        }
    }
}
