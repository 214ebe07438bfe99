// Stand-in for the host class net.minecraft.world.phys.HitResult.
package net.minecraft.world.phys;


public class HitResult {
    public enum Type {
        BLOCK, MISS;
    }
}
