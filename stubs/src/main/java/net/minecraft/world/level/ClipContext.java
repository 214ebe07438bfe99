// Stand-in for the host class net.minecraft.world.level.ClipContext.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    final Vec3 from;
    final Vec3 to;
    final Block block;
    final Fluid fluid;
    final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    /**
     * Has no OUTLINE mode, unlike Minecraft's.
     */
    public enum Block {
        COLLIDER, VISUAL;
    }

    /**
     * Has no SOURCE_ONLY mode, unlike Minecraft's.
     */
    public enum Fluid {
        NONE, ANY;
    }
}
