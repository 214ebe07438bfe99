// Stand-in for the host class net.minecraft.world.level.WorldDataConfiguration.
package net.minecraft.world.level;


public class WorldDataConfiguration {
}
