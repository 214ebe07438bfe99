/*
 * Provides an armor piece of the hammer set that switches every worn piece to a separate texture
 * once a player wears all four pieces, and appends a set tooltip whose figures come from the armor
 * material and HammerConfig. hasFullSet checks the four armor slots, and usesFullRig narrows that
 * to players. getArmorTexture asks usesFullRig on each render to choose the texture. The tooltip
 * sums the material's per-slot defense and formats decimals through number.
 */
package dev.mivaren.item;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.ArmorItem1201;
import dev.mivaren.backport.ArmorMaterial;
import dev.mivaren.config.HammerConfig;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class HammerArmorItem extends ArmorItem1201 {
    public HammerArmorItem(ArmorItem.Type slot, Item.Properties properties) {
        super(ModArmorMaterials.HAMMER_DESIGN, slot, properties);
    }

    /**
     * Stops at the first armor slot whose item is not a HammerArmorItem, so any four pieces of
     * this class count as the set.
     */
    public static boolean hasFullSet(LivingEntity wearer) {
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.FEET})
            if (!(wearer.m_6844_(slot).m_41720_() instanceof HammerArmorItem)) return false;
        return true;
    }

    public static boolean usesFullRig(LivingEntity wearer) {
        return wearer instanceof Player && hasFullSet(wearer);
    }

    @Override
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot,
            ArmorMaterial.Layer layer, boolean inner) {
        // Non-living entities and non-player wearers get the plain texture even when fully
        // equipped, because usesFullRig also requires a Player.
        boolean full = entity instanceof LivingEntity living && usesFullRig(living);
        // With a full set the path ends in hammer_armor_full.png, otherwise in hammer_armor.png.
        return MivaRen.id("textures/models/armor/hammer_armor" + (full ? "_full" : "") + ".png");
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        ArmorMaterial material = getMaterial().value();
        // Adds the defense of all four slot types, so each piece shows the whole-set total rather
        // than its own value.
        int defense = material.m_7366_(ArmorItem.Type.HELMET) + material.m_7366_(ArmorItem.Type.CHESTPLATE)
                + material.m_7366_(ArmorItem.Type.LEGGINGS) + material.m_7366_(ArmorItem.Type.BOOTS);
        // Toughness times 4 and knockback resistance times 400 are shown as four-piece totals, for
        // example knockback 0.1 gives 40. Ridge cooldown ticks are divided by 20, so 100 shows as
        // 5.
        ArmorSetTooltips.add(tooltip, "hammer", ChatFormatting.DARK_AQUA,
                null,
                Component.m_237110_("tooltip.mivaren.set.hammer.passive",
                        defense, number(material.toughness() * 4.0F),
                        Math.round(material.knockbackResistance() * 400.0F)),
                Component.m_237115_("tooltip.mivaren.set.hammer.ability"),
                Component.m_237110_("tooltip.mivaren.set.hammer.special",
                        number(HammerConfig.damage()), number(HammerConfig.ridgeDamage()), number(8.0),
                        number(HammerConfig.damage() * HammerConfig.crossCutSecondary()),
                        number(HammerConfig.ridgeDamage() * HammerConfig.secondary())),
                Component.m_237110_("tooltip.mivaren.set.hammer.recovery",
                        number(HammerConfig.ridgeCooldown() / 20.0)));
    }

    /**
     * Rounds half up to two decimals, then drops trailing zeros, so 8.0 gives "8", 2.50 gives
     * "2.5" and 1/3 gives "0.33", and toPlainString keeps 10.0 as "10" instead of an exponent
     * form.
     */
    private static String number(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
