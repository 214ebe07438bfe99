// Stand-in for the host class net.minecraft.client.resources.sounds.SoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource m_235150_() {
        return RandomSource.m_216327_();
    }

    default boolean m_7784_() {
        return false;
    }

    public enum Attenuation {
        NONE, LINEAR;
    }
}
