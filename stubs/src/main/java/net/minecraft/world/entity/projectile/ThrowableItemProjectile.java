// Stand-in for the host class net.minecraft.world.entity.projectile.ThrowableItemProjectile.
package net.minecraft.world.entity.projectile;


public class ThrowableItemProjectile extends Projectile {
}
