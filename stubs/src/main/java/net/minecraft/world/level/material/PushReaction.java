// Stand-in for the host class net.minecraft.world.level.material.PushReaction.
package net.minecraft.world.level.material;


/**
 * Only two of Minecraft's push reactions.
 */
public enum PushReaction {
    NORMAL, IGNORE;
}
