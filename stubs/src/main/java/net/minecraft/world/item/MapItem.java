// Stand-in for the host class net.minecraft.world.item.MapItem.
package net.minecraft.world.item;


/**
 * Extends Item directly; the game's MapItem extends ComplexItem.
 */
public class MapItem extends Item {
    public MapItem(Properties properties) {
        super(properties);
    }
}
