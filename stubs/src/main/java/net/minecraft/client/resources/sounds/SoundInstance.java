// Stand-in for the host class net.minecraft.client.resources.sounds.SoundInstance.
package net.minecraft.client.resources.sounds;


public interface SoundInstance {
    public enum Attenuation {
        LINEAR, NONE;
    }
}
