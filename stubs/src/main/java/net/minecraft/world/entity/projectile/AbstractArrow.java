// Stand-in for the host class net.minecraft.world.entity.projectile.AbstractArrow.
package net.minecraft.world.entity.projectile;


public class AbstractArrow extends Projectile {
    public enum Pickup {
        DISALLOWED;
    }
}
