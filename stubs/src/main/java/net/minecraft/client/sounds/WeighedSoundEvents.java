// Stand-in for the host class net.minecraft.client.sounds.WeighedSoundEvents.
package net.minecraft.client.sounds;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

// A sound event as defined in a sounds.json: its id and the sound files it picks from.
public record WeighedSoundEvents(ResourceLocation location, List<String> sounds) {
}
