/*
 * Appends the Marshal set's tooltip lines. The passive line shows the sum of material.m_7366_ over
 * the four armor types and the toughness times four. The ability, special and recovery lines use
 * fixed numbers, and decimals go through n. The controls, formation and limits lines are added
 * only when Screen.m_96638_ returns true.
 */
package dev.mivaren.client;

import dev.mivaren.backport.ArmorMaterial;
import dev.mivaren.item.ArmorSetTooltips;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;

public final class MarshalTooltips {
	public static void add(List<Component> lines, ArmorMaterial material) {
		String root = "tooltip.mivaren.set.marshal.";
		int defense = 0;
		// Per-piece values add up; for example, 3, 8, 6 and 3 give 20.
		for (ArmorItem.Type type : new ArmorItem.Type[] {
				ArmorItem.Type.HELMET,
				ArmorItem.Type.CHESTPLATE,
				ArmorItem.Type.LEGGINGS,
				ArmorItem.Type.BOOTS
		})
			defense += material.m_7366_(type);

		ArmorSetTooltips.add(lines, "marshal", ChatFormatting.GOLD, null,
				Component.m_237110_(root + "passive", defense, n(material.toughness() * 4)),
				Component.m_237110_(root + "ability",
						15,
						n(32.0)),
				Component.m_237110_(root + "special", n(24.0),
						n(18.0),
						n(2.4)),
				Component.m_237110_(root + "recovery",
						10,
						3));
		// Returning here keeps the controls, formation and limits lines out of the tooltip.
		if (!Screen.m_96638_())
			return;

		Options options = Minecraft.m_91087_().f_91066_;
		lines.add(Component
				.m_237110_(root + "controls",
						ClientModEvents.ACTIVATE_ARMOR_ABILITY.m_90863_(),
						options.f_92096_.m_90863_(), options.f_92095_.m_90863_())
				.m_130940_(ChatFormatting.YELLOW));
		lines.add(Component
				.m_237110_(root + "formation", n(12.0))
				.m_130940_(ChatFormatting.GRAY));
		lines.add(Component.m_237115_(root + "limits")
				.m_130940_(ChatFormatting.DARK_GRAY));
	}

	/**
	 * Rounds half-up to two places and drops trailing zeros: 32.0 gives "32", 2.4 gives "2.4" and
	 * 1.005 gives "1.01". toPlainString keeps "32" from printing as 3.2E+1 after the zeros are
	 * stripped.
	 */
	private static String n(double value) {
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	private MarshalTooltips() {
	}
}
