package com.raltaro.livingforge;

import dev.mivaren.item.CraftingComponentItem;

import net.minecraft.world.item.Item;

/**
 * The symbiote bucket: a crafting component whose empty bucket is given back through the craft
 * remainder set in its properties.
 */
public final class SymbioteCraftingItem extends CraftingComponentItem {
    /**
     * Adds nothing to CraftingComponentItem; the empty bucket comes back only if the properties
     * passed here carry the craft remainder.
     */
    public SymbioteCraftingItem(Item.Properties properties, String tooltipKey) {
        super(properties, tooltipKey);
    }
}
