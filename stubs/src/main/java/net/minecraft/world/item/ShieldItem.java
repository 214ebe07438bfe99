// Stand-in for the host class net.minecraft.world.item.ShieldItem.
package net.minecraft.world.item;


public class ShieldItem extends Item {
    public ShieldItem(Properties properties) {
        super(properties);
    }
}
