/*
 * Berserker armor piece whose look depends on the whole set. hasFullSet decides between the plain
 * and "_full" textures. The tooltip reads BerserkerConfig, so the durations and damage shown
 * follow the configured values.
 */
package dev.mivaren.item;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.ArmorItem1201;
import dev.mivaren.backport.ArmorMaterial;
import dev.mivaren.config.BerserkerConfig;
import dev.mivaren.registry.ModArmorMaterials;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class BerserkerArmorItem extends ArmorItem1201 {
    /**
     * Each of these four slots must hold a BerserkerArmorItem; an empty slot or any other item
     * fails the check.
     */
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    public BerserkerArmorItem(ArmorItem.Type type, Item.Properties properties) { super(ModArmorMaterials.BERSERKER, type, properties); }

    public static boolean hasFullSet(LivingEntity entity) {
        for (EquipmentSlot slot : SLOTS) if (!(entity.m_6844_(slot).m_41720_() instanceof BerserkerArmorItem)) return false;
        return true;
    }

    @Override
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean inner) {
        // Entities that are not a LivingEntity always get the plain texture. A full set on the
        // inner layer resolves to "berserker_full_layer_2.png", and a partial set on the outer
        // layer resolves to "berserker_layer_1.png".
        boolean full = entity instanceof LivingEntity living && hasFullSet(living);
        return MivaRen.id("textures/models/armor/berserker" + (full ? "_full" : "") + "_layer_" + (inner ? 2 : 1) + ".png");
    }

    @Override public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, context, tooltip, flag);
        ArmorMaterial material = getMaterial().value();
        int armor = material.m_7366_(ArmorItem.Type.HELMET) + material.m_7366_(ArmorItem.Type.CHESTPLATE)
                + material.m_7366_(ArmorItem.Type.LEGGINGS) + material.m_7366_(ArmorItem.Type.BOOTS);
        ArmorSetTooltips.add(tooltip, "berserker", ChatFormatting.DARK_PURPLE, null,
                Component.m_237110_("tooltip.mivaren.set.berserker.passive", armor,
                        num(material.toughness()), Math.round(material.knockbackResistance() * 400.0F)),
                Component.m_237110_("tooltip.mivaren.set.berserker.ability", num((double) BerserkerConfig.duration() / 20.0D)),
                Component.m_237110_("tooltip.mivaren.set.berserker.special", num(BerserkerConfig.damage(false)), num(BerserkerConfig.damage(true)), Math.round(BerserkerConfig.secondary() * 100.0F)),
                Component.m_237110_("tooltip.mivaren.set.berserker.recovery", num((double) BerserkerConfig.cooldown() / 20.0D)));
    }
    /**
     * Uses the same rounding as AuraArmorItem: half-up to two places with trailing zeros removed,
     * so 2.0 prints "2".
     */
    private static String num(double value) { return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(); }
}
