// Stand-in for the host class net.minecraft.world.level.pathfinder.BlockPathTypes.
package net.minecraft.world.level.pathfinder;


public enum BlockPathTypes {
    DAMAGE_CAUTIOUS, DAMAGE_FIRE, DAMAGE_OTHER, DANGER_FIRE, DANGER_OTHER, DANGER_POWDER_SNOW, DOOR_OPEN, LAVA, LEAVES, OPEN, POWDER_SNOW, STICKY_HONEY, TRAPDOOR, WALKABLE, WALKABLE_DOOR, WATER, WATER_BORDER;
}
