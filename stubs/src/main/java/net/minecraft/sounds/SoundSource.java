// Stand-in for the host class net.minecraft.sounds.SoundSource.
package net.minecraft.sounds;


public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE;
}
