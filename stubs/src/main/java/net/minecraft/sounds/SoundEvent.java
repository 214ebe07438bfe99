// Stand-in for the host class net.minecraft.sounds.SoundEvent.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    // A sound heard further when played louder (the stand-in plays nothing, so range is not kept).
    public static SoundEvent m_262824_(ResourceLocation location) {
        return new SoundEvent(location);
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return m_262824_(location);
    }

    // A sound heard up to a fixed range.
    public static SoundEvent m_262856_(ResourceLocation location, float range) {
        // The range is ignored in this stub; the real SoundEvent keeps it.
        return new SoundEvent(location);
    }

    public ResourceLocation m_11660_() {
        return location;
    }

    public ResourceLocation getLocation() {
        return m_11660_();
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
