// Stand-in for the host class net.minecraft.world.entity.PathfinderMob.
package net.minecraft.world.entity;


public class PathfinderMob extends Mob {
}
