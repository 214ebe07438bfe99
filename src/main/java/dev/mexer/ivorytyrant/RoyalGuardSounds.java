/*
 * Wraps each Royal Guard sound cue as a static method that fetches its registered event from
 * ModSounds and hands it, with a fixed volume and pitch, to the shared play helper. The private
 * constructor keeps the class from being instantiated.
 */
package dev.mexer.ivorytyrant;

import dev.mivaren.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/**
 * Sound cues for Royal Guard actions, played at the entity for everyone nearby.
 */
public final class RoyalGuardSounds {
    private RoyalGuardSounds() {}

    /**
     * All seven cues go through here, passing null as the first argument, the PLAYERS category,
     * and a position raised by 1.0 on the second coordinate of the entity.
     */
    private static void play(Entity at, SoundEvent sound, float volume, float pitch) {
        at.m_9236_().m_6263_(null, at.m_20185_(), at.m_20186_() + 1.0D, at.m_20189_(),
                sound, SoundSource.PLAYERS, volume, pitch);
    }

    public static void summon(Entity at) {
        play(at, ModSounds.ROYAL_GUARD_SUMMON.get(), 0.38F, 1.0F);
    }

    public static void dismiss(Entity at) {
        play(at, ModSounds.ROYAL_GUARD_DISMISS.get(), 0.30F, 1.0F);
    }

    public static void order(Entity at) {
        play(at, ModSounds.ROYAL_GUARD_ORDER.get(), 0.32F, 1.0F);
    }

    public static void recall(Entity at) {
        // Recall, block, swing and hit use pitches below 1.0, while summon, dismiss and order keep
        // 1.0.
        play(at, ModSounds.ROYAL_GUARD_RECALL.get(), 0.25F, 0.85F);
    }

    public static void block(Entity at) {
        play(at, ModSounds.ROYAL_GUARD_BLOCK.get(), 0.48F, 0.82F);
    }

    public static void swing(Entity at) {
        play(at, ModSounds.ROYAL_GUARD_SWING.get(), 0.28F, 0.80F);
    }

    public static void hit(Entity at) {
        play(at, ModSounds.ROYAL_GUARD_HIT.get(), 0.35F, 0.85F);
    }
}
