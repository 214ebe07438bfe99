// Stand-in for the host class net.minecraft.world.level.pathfinder.BlockPathTypes.
package net.minecraft.world.level.pathfinder;


/**
 * Unlike Minecraft, no constant carries a malus, and there are fewer constants.
 */
public enum BlockPathTypes {
    BLOCKED, OPEN, WALKABLE, WALKABLE_DOOR, TRAPDOOR, POWDER_SNOW, DANGER_POWDER_SNOW, LAVA, WATER, WATER_BORDER,
    DANGER_FIRE, DAMAGE_FIRE, DANGER_OTHER, DAMAGE_OTHER, DOOR_OPEN, LEAVES, STICKY_HONEY, DAMAGE_CAUTIOUS;
}
