// Stand-in for the host class net.minecraft.world.entity.projectile.Projectile.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
public class Projectile extends Entity {
}
