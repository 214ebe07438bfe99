// Stand-in for the host class net.minecraft.world.level.LightLayer.
package net.minecraft.world.level;


/**
 * No SKY layer here, unlike the game's enum.
 */
public enum LightLayer {
    BLOCK;
}
