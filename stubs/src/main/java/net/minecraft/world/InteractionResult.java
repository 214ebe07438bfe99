// Stand-in for the host class net.minecraft.world.InteractionResult.
package net.minecraft.world;


public enum InteractionResult {
    PASS;
}
