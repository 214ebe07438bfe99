// Stand-in for the host class net.minecraft.world.phys.Vec2.
package net.minecraft.world.phys;


public class Vec2 {
}
