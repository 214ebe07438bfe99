// Stand-in for the host class net.minecraft.world.entity.projectile.Arrow.
package net.minecraft.world.entity.projectile;


public class Arrow extends AbstractArrow {
}
