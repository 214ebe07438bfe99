// Stand-in for the host class net.minecraft.world.item.Items.
package net.minecraft.world.item;


public class Items {
}
