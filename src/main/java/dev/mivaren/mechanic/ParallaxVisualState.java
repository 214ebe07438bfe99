/*
 * Reports whether a player wears all four parallax pieces, comparing each slot with its registered
 * item; the equipment is read again on every call.
 */
package dev.mivaren.mechanic;

import dev.mivaren.registry.ModItems;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;

public final class ParallaxVisualState {
    private ParallaxVisualState() {
    }

    public static boolean hasFullSet(Player wearer) {
        return wearer.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.PARALLAX_HELMET.get())
                && wearer.m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.PARALLAX_CHESTPLATE.get())
                && wearer.m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.PARALLAX_LEGGINGS.get())
                && wearer.m_6844_(EquipmentSlot.FEET).m_150930_(ModItems.PARALLAX_BOOTS.get());
    }
}
