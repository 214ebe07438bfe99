// Stand-in for the host class net.minecraft.world.entity.OwnableEntity.
package net.minecraft.world.entity;


public interface OwnableEntity {
}
