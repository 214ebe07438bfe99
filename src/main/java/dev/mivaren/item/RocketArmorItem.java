/*
 * Provides the rocket armor piece, which always renders with one texture and hands its tooltip to
 * DemolisherTooltips along with the set material. hasFullSet requires the exact registered rocket
 * item in each of the four slots. hasAnyPiece accepts any stack of this class in the entity's
 * m_6168_() stacks.
 */
package dev.mivaren.item;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.ArmorItem1201;
import dev.mivaren.backport.ArmorMaterial;
import dev.mivaren.client.DemolisherTooltips;
import dev.mivaren.registry.ModArmorMaterials;
import dev.mivaren.registry.ModItems;

import java.util.List;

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

public final class RocketArmorItem extends ArmorItem1201 {
    public static boolean hasFullSet(LivingEntity entity) {
        // A null entity yields false. Each slot must hold its own registered item, so matching is
        // by item identity per slot rather than by class.
        return entity != null && entity.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.ROCKET_HELMET.get())
                && entity.m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.ROCKET_CHESTPLATE.get())
                && entity.m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.ROCKET_LEGGINGS.get())
                && entity.m_6844_(EquipmentSlot.FEET).m_150930_(ModItems.ROCKET_BOOTS.get());
    }

    public static boolean hasAnyPiece(LivingEntity entity) {
        // Returns true at the first stack whose item is a RocketArmorItem, so a single piece is
        // enough.
        for (ItemStack item : entity.m_6168_())
            if (item.m_41720_() instanceof RocketArmorItem) return true;
        return false;
    }

    public RocketArmorItem(ArmorItem.Type slot, Item.Properties properties) {
        super(ModArmorMaterials.ROCKET, slot, properties);
    }

    @Override
    public ResourceLocation getArmorTexture(ItemStack stack, Entity wearer, EquipmentSlot slot,
            ArmorMaterial.Layer layer, boolean inner) {
        // The same texture is returned whatever the slot, layer, wearer or full-set state.
        return MivaRen.id("textures/models/armor/rocket_armor.png");
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Runs after the base tooltip lines, so the set description follows them.
        DemolisherTooltips.add(tooltip, getMaterial().value());
    }
}
