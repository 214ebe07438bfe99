// Stand-in for the host class net.minecraft.world.level.levelgen.presets.WorldPresets.
package net.minecraft.world.level.levelgen.presets;


public class WorldPresets {
}
