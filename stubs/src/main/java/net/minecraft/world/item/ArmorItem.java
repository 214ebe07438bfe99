// Stand-in for the host class net.minecraft.world.item.ArmorItem.
package net.minecraft.world.item;


public class ArmorItem extends Item {
    public enum Type {
        BOOTS, CHESTPLATE, HELMET, LEGGINGS;
    }
}
