/*
 * Flamethrower armor piece built on the FLAMETHROWER material. All slots and layers resolve to the
 * same texture. After the base lines, the tooltip is filled by JudgeFlamethrowerTooltips from this
 * piece's material.
 */
package dev.mivaren.item;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.ArmorItem1201;
import dev.mivaren.backport.ArmorMaterial;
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

public final class FlamethrowerArmorItem extends ArmorItem1201 {
    public FlamethrowerArmorItem(ArmorItem.Type type, Item.Properties properties) { super(ModArmorMaterials.FLAMETHROWER, type, properties); }

    @Override public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean inner) {
        return MivaRen.id("textures/models/armor/flamethrower.png");
    }

    @Override public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, context, tooltip, flag);
        // super runs first so the base item lines come before the set block added here.
        JudgeFlamethrowerTooltips.flamethrower(tooltip, getMaterial().value());
    }
}
