// Stand-in for the host class net.minecraft.client.resources.sounds.AbstractTickableSoundInstance.
package net.minecraft.client.resources.sounds;


public class AbstractTickableSoundInstance implements SoundInstance {
}
