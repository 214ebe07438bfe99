// Stand-in for the host class net.minecraft.world.phys.shapes.CollisionContext.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    // The entity the shape is asked for (null for none).
    Entity entity();

    static CollisionContext m_82750_(Entity entity) {
        return () -> entity;
    }
}
