// Stand-in for the host class net.minecraft.client.resources.sounds.SimpleSoundInstance.
package net.minecraft.client.resources.sounds;


public class SimpleSoundInstance implements SoundInstance {
}
