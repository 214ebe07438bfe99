// Stand-in for the host class net.minecraft.world.level.WorldDataConfiguration.
package net.minecraft.world.level;


/**
 * Holds no data packs or feature flags, unlike the game's record.
 */
public class WorldDataConfiguration {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();

    private WorldDataConfiguration() {
    }

    @Override
    public String toString() {
        return "WorldDataConfiguration.DEFAULT";
    }
}
