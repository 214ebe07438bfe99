// Stand-in for the host class net.minecraft.world.level.LevelSettings.
package net.minecraft.world.level;


public class LevelSettings {
}
