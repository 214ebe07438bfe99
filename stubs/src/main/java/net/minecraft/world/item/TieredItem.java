// Stand-in for the host class net.minecraft.world.item.TieredItem.
package net.minecraft.world.item;


/**
 * Holds no tier here, unlike the game's tiered item.
 */
public class TieredItem extends Item {
    public TieredItem(Properties properties) {
        super(properties);
    }
}
