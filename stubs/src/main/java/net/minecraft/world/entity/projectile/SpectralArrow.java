// Stand-in for the host class net.minecraft.world.entity.projectile.SpectralArrow.
package net.minecraft.world.entity.projectile;


public class SpectralArrow extends AbstractArrow {
}
