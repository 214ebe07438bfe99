/*
 * Gives an item one extra gray tooltip line, made from a translation key fixed at construction and
 * added after whatever the parent adds.
 */
package dev.mivaren.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Crafting ingredient with one gray tooltip line from the given translation key.
 */
public class CraftingComponentItem extends Item {
    /**
     * Kept as a key, not a finished component, so the line is built from it each time the tooltip
     * is filled.
     */
    private final String tooltipKey;

    public CraftingComponentItem(Item.Properties properties, String tooltipKey) {
        super(properties);
        this.tooltipKey = tooltipKey;
    }

    @Override public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, context, tooltip, flag);
        tooltip.add(Component.m_237115_(tooltipKey).m_130940_(ChatFormatting.GRAY));
    }
}
