// Stand-in for the host class net.minecraft.world.level.levelgen.presets.WorldPreset.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPreset {
    private final ResourceLocation id;

    public WorldPreset(ResourceLocation id) {
        this.id = id;
    }

    public WorldDimensions createWorldDimensions() {
        // Only the id is kept, not Minecraft's level stems.
        return new WorldDimensions(id);
    }
}
