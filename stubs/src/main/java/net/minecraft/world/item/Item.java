// Stand-in for the host class net.minecraft.world.item.Item.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;
public class Item implements ItemLike {
    public static class Properties {
    }
}
