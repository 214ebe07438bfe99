// Stand-in for the host class net.minecraft.world.entity.LivingEntity.
package net.minecraft.world.entity;


public class LivingEntity extends Entity {
}
