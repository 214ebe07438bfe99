// Stand-in for the host class net.minecraft.world.item.UseAnim.
package net.minecraft.world.item;


/**
 * No constants here; the game's enum has NONE, EAT, BLOCK and others.
 */
public enum UseAnim {
    ;
}
