/*
 * Stores one extensions object for each given item in LazyItemExtensions' shared map, replacing
 * any earlier entry.
 */
package dev.mivaren.backport.client;

import net.minecraft.world.item.Item;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class RegisterClientExtensionsEvent {
    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) LazyItemExtensions.EXTENSIONS.put(item, extensions);
    }
}
