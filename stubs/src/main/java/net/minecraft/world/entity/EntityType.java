// Stand-in for the host class net.minecraft.world.entity.EntityType.
package net.minecraft.world.entity;


public class EntityType<T extends Entity> {
    public static class Builder<T extends Entity> {
    }
}
