package dev.mivaren.backport;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class WorldCompat {
    /** True when no block collision shape inside the box is non-empty. */
    public static boolean noBlockCollision(Level level, Entity entity, AABB box) {
        // Returns at the first non-empty shape; an empty box yields true.
        for (VoxelShape shape : level.m_186434_(entity, box)) {
            if (!shape.m_83281_()) return false;
        }
        return true;
    }
}
