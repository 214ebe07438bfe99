// Stand-in for the host class net.minecraft.sounds.SoundEvent.
package net.minecraft.sounds;


public class SoundEvent {
}
