/*
 * Marshal armor piece. Every slot and layer uses one shared texture. After the base item lines,
 * the tooltip is handed to MarshalTooltips with this piece's MARSHAL material, so the stats shown
 * come from that material.
 */
package dev.mivaren.item;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.ArmorItem1201;
import dev.mivaren.backport.ArmorMaterial;
import dev.mivaren.client.MarshalTooltips;
import dev.mivaren.registry.ModArmorMaterials;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class CommanderArmorItem extends ArmorItem1201 {
    public CommanderArmorItem(ArmorItem.Type type, Item.Properties properties) { super(ModArmorMaterials.MARSHAL, type, properties); }

    @Override
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean inner) {
        return MivaRen.id("textures/models/armor/commander_armor.png");
    }

    @Override public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, context, tooltip, flag);
        // super runs first so the base item lines come before the set block.
        MarshalTooltips.add(tooltip, getMaterial().value());
    }
}
