/*
 * Plays and tracks the client-side sounds for rocket effect payloads. play chooses a sound and
 * gain from the payload kind, evicts the oldest cue past 32, and hands a new Cue to the sound
 * manager. tick must be called regularly to drop cues that ended, ran too long or lost their
 * sound, and clear stops them all. Each Cue also checks itself each tick and stops once the level
 * changes, it ages out, or its owner leaves the matching phase.
 */
package dev.mivaren.client;

import dev.mivaren.backport.CollectionsCompat;
import dev.mivaren.network.RocketEffectPayload;
import dev.mivaren.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

final class RocketSounds
{
    /**
     * Cues in start order, so index 0 is always the oldest and the first to be evicted.
     */
    private static final List<Cue> ACTIVE = new ArrayList<>();
    /**
     * Counts how many sounds were started for each kind, indexed by kind.
     */
    static final int[] PLAYED = new int[6];

    static void clear()
    {
        SoundManager sounds = Minecraft.m_91087_().m_91106_();
        ACTIVE.forEach(sounds::m_120399_);
        ACTIVE.clear();
    }

    static void tick()
    {
        Minecraft minecraft = Minecraft.m_91087_();
        ACTIVE.removeIf(sound -> {
            // Short-circuit order matters: a finished cue is not counted, and the manager check is
            // skipped for the first 5 ticks so a sound that has not started yet is not dropped.
            boolean remove = sound.m_7801_()
                || ++sound.tracked > 70
                || sound.tracked > 5 && !minecraft.m_91106_().m_120403_(sound);
            if (remove)
            {
                minecraft.m_91106_().m_120399_(sound);
            }
            return remove;
        });
    }

    static void play(RocketEffectPayload payload)
    {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is queued when either the master or the player volume is at zero.
        if (minecraft.f_91066_.m_92147_(SoundSource.MASTER) <= 0
            || minecraft.f_91066_.m_92147_(SoundSource.PLAYERS) <= 0)
        {
            return;
        }
        SoundEvent sound = switch (payload.kind())
        {
            case 0 -> ModSounds.ROCKET_LAUNCH.get();
            case 1 -> ModSounds.ROCKET_BLAST.get();
            case 2 -> ModSounds.ROCKET_RELEASE.get();
            case 3 -> ModSounds.ROCKET_PICKUP.get();
            case 4 -> ModSounds.ROCKET_INSERT.get();
            default -> ModSounds.ROCKET_SEAT.get();
        };
        float gain = switch (payload.kind())
        {
            case 0 -> 0.85f;
            case 1 -> 0.92f;
            case 2 -> 0.28f;
            case 3 -> 0.32f;
            case 4 -> 0.36f;
            default -> 0.4f;
        };
        // Handling sounds (kind 2 and up) are quieter outside phase 4, for example a release drops
        // from 0.28 to 0.21.
        if (payload.kind() >= 2
            && payload.phase() != 4)
        {
            gain *= 0.75f;
        }
        if (ACTIVE.size() >= 32)
        {
            minecraft.m_91106_().m_120399_(CollectionsCompat.removeFirst(ACTIVE));
        }
        // the owner's own handling sounds play head-relative in first person
        boolean local = payload.kind() != 1
            && minecraft.f_91074_ != null
            && payload.owner() == minecraft.f_91074_.m_19879_()
            && minecraft.m_91288_() == minecraft.f_91074_
            && minecraft.f_91066_.m_92176_().m_90612_();
        Cue cue = new Cue(payload, sound, gain, local);
        ACTIVE.add(cue);
        minecraft.m_91106_().m_120367_(cue);
        PLAYED[payload.kind()]++;
        // A system property turns on a plain stdout trace of each sound played.
        if (Boolean.getBoolean("aegis.rocket.combat.capture"))
        {
            System.out.println("ROCKET_SOUND kind=" + payload.kind()
                + " relative=" + local
                + " phase=" + payload.phase());
        }
    }

    private static final class Cue extends AbstractTickableSoundInstance
    {
        final RocketEffectPayload payload;
        /**
         * The level the cue began in; when the client level changes, the cue stops.
         */
        final Object world;
        int age;
        int tracked;

        Cue(RocketEffectPayload payload, SoundEvent event, float volume, boolean firstPerson)
        {
            super(event, SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.payload = payload;
            this.world = Minecraft.m_91087_().f_91073_;
            this.f_119573_ = volume;
            this.f_119574_ = 1;
            this.f_119582_ = firstPerson;
            // A head-relative cue sits at the origin without attenuation; any other cue starts at
            // the payload point and fades with distance.
            this.f_119580_ = firstPerson ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR;
            this.f_119575_ = firstPerson ? 0 : payload.point().f_82479_;
            this.f_119576_ = firstPerson ? 0 : payload.point().f_82480_;
            this.f_119577_ = firstPerson ? 0 : payload.point().f_82481_;
        }

        @Override
        public void m_7788_()
        {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91073_ != this.world || ++this.age > 60)
            {
                m_119609_();
                return;
            }
            // Launch and blast cues are not tied to their owner and only expire by age or level
            // change.
            if (payload.kind() < 2)
            {
                return;
            }
            Entity owner = minecraft.f_91073_.m_6815_(payload.owner());
            if (!(owner instanceof LivingEntity living)
                || !RocketCarryClient.ownsHands(living)
                || RocketCarryClient.phase(living) != payload.phase())
            {
                m_119609_();
                return;
            }
            if (!this.f_119582_)
            {
                // Positional handling sounds follow the owner, set 0.4 below its m_20188_ height.
                this.f_119575_ = living.m_20185_();
                this.f_119576_ = living.m_20188_() - 0.4;
                this.f_119577_ = living.m_20189_();
            }
        }
    }

    private RocketSounds() {}
}
