// Stand-in for the host class net.minecraft.world.level.levelgen.WorldOptions.
package net.minecraft.world.level.levelgen;


public class WorldOptions {
}
