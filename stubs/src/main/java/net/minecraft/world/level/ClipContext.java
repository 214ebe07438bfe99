// Stand-in for the host class net.minecraft.world.level.ClipContext.
package net.minecraft.world.level;


public class ClipContext {
    public enum Block {
        COLLIDER, VISUAL;
    }
    public enum Fluid {
        ANY, NONE;
    }
}
