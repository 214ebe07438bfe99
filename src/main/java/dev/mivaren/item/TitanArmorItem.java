/*
 * Binds an armor piece of the given type to the Titan material and adds the shared set tooltip
 * under the key "titan" with gold formatting.
 */
package dev.mivaren.item;

import dev.mivaren.backport.ArmorItem1201;
import dev.mivaren.registry.ModArmorMaterials;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Titan armor piece; its model comes from the registered TitanItemExtensions.
 */
public final class TitanArmorItem extends ArmorItem1201 {
    /**
     * The material is fixed by the class; only the slot type and properties differ between pieces.
     */
    public TitanArmorItem(ArmorItem.Type type, Item.Properties properties) { super(ModArmorMaterials.TITAN, type, properties); }

    @Override public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        // The parent runs first, so the set lines follow whatever it adds to the list.
        super.m_7373_(stack, context, tooltip, flag);
        ArmorSetTooltips.add(tooltip, "titan", ChatFormatting.GOLD);
    }
}
