// Stand-in for the host class net.minecraft.world.entity.EntityDimensions.
package net.minecraft.world.entity;


public class EntityDimensions {
}
