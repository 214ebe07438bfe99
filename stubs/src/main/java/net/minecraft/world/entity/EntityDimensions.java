// Stand-in for the host class net.minecraft.world.entity.EntityDimensions.
package net.minecraft.world.entity;

/**
 * Holds an entity's width, height and fixed flag; instances are equal only when all three match
 * exactly.
 */
public class EntityDimensions {
    public final float width;
    public final float height;
    public final boolean fixed;

    public EntityDimensions(float width, float height, boolean fixed) {
        this.width = width;
        this.height = height;
        this.fixed = fixed;
    }

    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, false);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntityDimensions d && d.width == width && d.height == height && d.fixed == fixed;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(width) * 31 + Float.hashCode(height) * 7 + (fixed ? 1 : 0);
    }

    @Override
    public String toString() {
        return "EntityDimensions[w=" + width + ", h=" + height + ", fixed=" + fixed + "]";
    }
}
