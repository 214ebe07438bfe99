/*
 * Prime armor piece. Every slot and layer draws the same single texture. The tooltip passes
 * ArmorSetTooltips the Prime set with arguments computed here from the PRIME material and fixed
 * numbers, so the translated text shows the material's current stats.
 */
package dev.mivaren.item;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.ArmorItem1201;
import dev.mivaren.backport.ArmorMaterial;
import dev.mivaren.registry.ModArmorMaterials;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class AuraArmorItem extends ArmorItem1201 {
    public AuraArmorItem(ArmorItem.Type type, Item.Properties properties) { super(ModArmorMaterials.PRIME, type, properties); }

    @Override
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean inner) {
        return MivaRen.id("textures/models/armor/aura_armor.png");
    }

    @Override public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, context, tooltip, flag);
        ArmorMaterial material = getMaterial().value();
        // Defense is the material's m_7366_ summed over all four piece types, so the tooltip
        // describes the full set whichever piece is hovered.
        int defense = material.m_7366_(ArmorItem.Type.HELMET) + material.m_7366_(ArmorItem.Type.CHESTPLATE)
                + material.m_7366_(ArmorItem.Type.LEGGINGS) + material.m_7366_(ArmorItem.Type.BOOTS);
        String root = "tooltip.mivaren.set.prime.";
        ArmorSetTooltips.add(tooltip, "prime", ChatFormatting.LIGHT_PURPLE, null,
                Component.m_237110_(root + "passive", defense, num(material.toughness() * 4.0F),
                        Math.round(material.knockbackResistance() * 400.0F)),
                Component.m_237110_(root + "ability", 10),
                Component.m_237110_(root + "special", num(24.0D), num(0.8D), 3, num(7.2F), num(5.0D)),
                Component.m_237110_(root + "recovery", num(0.25D), num(8.0D)));
    }
    /**
     * Rounds half-up to two decimals and strips trailing zeros: 5.0 prints "5", and the float
     * 7.2F, widened to about 7.1999998, still prints "7.2".
     */
    private static String num(double value) { return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(); }
}
