// Stand-in for the host class net.minecraft.world.phys.EntityHitResult.
package net.minecraft.world.phys;


public class EntityHitResult extends HitResult {
}
