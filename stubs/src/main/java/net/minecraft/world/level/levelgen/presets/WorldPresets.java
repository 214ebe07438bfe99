// Stand-in for the host class net.minecraft.world.level.levelgen.presets.WorldPresets.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class WorldPresets {
    public static final ResourceKey<WorldPreset> FLAT = ResourceKey.m_135785_(
            ResourceKey.m_135788_(new ResourceLocation("minecraft", "worldgen/world_preset")), new ResourceLocation("minecraft", "flat"));
}
