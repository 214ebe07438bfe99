// Stand-in for the host class net.minecraft.world.level.levelgen.WorldDimensions.
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.ResourceLocation;

// The dimensions a new world gets; here only which preset made them.
public class WorldDimensions {
    private final ResourceLocation preset;

    public WorldDimensions(ResourceLocation preset) {
        this.preset = preset;
    }

    @Override
    public String toString() {
        return "WorldDimensions[" + preset + "]";
    }
}
