/*
 * Armor item whose material is the backport ArmorMaterial. Both constructors accept only that
 * type, so getMaterial can cast the vanilla accessor's result back to it, and the override of that
 * accessor routes through getMaterial without recursing because getMaterial calls super. Worn
 * textures come from the material's Layer records, and client extensions come from
 * LazyItemExtensions.
 */
package dev.mivaren.backport;

import dev.mivaren.backport.client.LazyItemExtensions;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * ArmorItem backed by the backport {@link ArmorMaterial}.
 */
public class ArmorItem1201 extends ArmorItem {
    public ArmorItem1201(Supplier<ArmorMaterial> material, ArmorItem.Type type, Item.Properties properties) {
        // The supplier is resolved immediately, so the material must already be available when the
        // item is built.
        super(material.get(), type, properties);
    }

    public ArmorItem1201(ArmorMaterial material, ArmorItem.Type type, Item.Properties properties) {
        super(material, type, properties);
    }

    public ArmorMaterial getMaterial() {
        return (ArmorMaterial) super.m_40401_();
    }

    /** Layer-aware texture path. */
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot,
            ArmorMaterial.Layer layer, boolean inner) {
        return layer.texture(inner);
    }

    /** Texture of the first layer; leggings use the inner layer. */
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // Leggings get the _layer_2 file of the first layer, and every other slot gets _layer_1.
        // An empty layer list makes get(0) throw.
        return getArmorTexture(stack, entity, slot, getMaterial().layers().get(0),
                slot == EquipmentSlot.LEGS).toString();
    }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new LazyItemExtensions(this));
    }

    /** Exposes the backport material through the vanilla accessor. */
    @Override
    public net.minecraft.world.item.ArmorMaterial m_40401_() {
        return getMaterial();
    }
}
