// Stand-in for the host class net.minecraft.world.level.pathfinder.Node.
package net.minecraft.world.level.pathfinder;


public class Node {
}
