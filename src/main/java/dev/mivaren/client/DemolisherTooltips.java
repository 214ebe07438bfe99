/*
 * Builds the gold Demolisher armor set tooltip. It sums material.m_7366_ over all four armor types
 * and turns toughness and knockback resistance into displayed numbers. It also reads two rocket
 * speeds from RocketPrecision and hands four lines under one key prefix to ArmorSetTooltips.add.
 * When Screen.m_96638_ is true it then appends controls, aim and safety lines that show the
 * current key names.
 */
package dev.mivaren.client;

import dev.mivaren.backport.ArmorMaterial;
import dev.mivaren.item.ArmorSetTooltips;
import dev.mivaren.mechanic.RocketPrecision;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;

public final class DemolisherTooltips {
    private DemolisherTooltips() {}

    public static void add(List<Component> tooltip, ArmorMaterial material) {
        String prefix = "tooltip.mivaren.set.demolisher.";
        int totalDefense = 0;
        for (ArmorItem.Type type : new ArmorItem.Type[]{ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE,
                ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS}) {
            totalDefense += material.m_7366_(type);
        }
        // Toughness is shown times four and knockback resistance times 400, rounded, so toughness
        // 2.0 shows as "8" and 0.1 as 40. The two rocket speeds become whole percentages.
        ArmorSetTooltips.add(tooltip, "demolisher", ChatFormatting.GOLD, null,
                Component.m_237110_(prefix + "passive", totalDefense,
                        format(material.toughness() * 4.0F),
                        Math.round(material.knockbackResistance() * 400.0F)),
                Component.m_237110_(prefix + "ability", format(40.0), format(16.0), format(3.0)),
                Component.m_237110_(prefix + "special",
                        format(128.0),
                        Math.round(RocketPrecision.speed(true, false) * 100.0),
                        Math.round(RocketPrecision.speed(true, true) * 100.0)),
                Component.m_237110_(prefix + "recovery", 3,
                        format(2.5),
                        format(8.0)));
        // Every line after this appears only while Screen.m_96638_ returns true.
        if (!Screen.m_96638_()) return;
        Options options = Minecraft.m_91087_().f_91066_;
        tooltip.add(Component.m_237110_(prefix + "controls",
                ClientModEvents.ACTIVATE_ARMOR_ABILITY.m_90863_(),
                options.f_92096_.m_90863_(),
                options.f_92095_.m_90863_()).m_130940_(ChatFormatting.YELLOW));
        tooltip.add(Component.m_237110_(prefix + "aim", format(0.3)).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_(prefix + "safety").m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * Rounds half-up to two decimals and drops trailing zeros: 40.0 gives "40", 2.5 gives "2.5"
     * and 1.005 gives "1.01". toPlainString keeps 40 out of the exponent form 4E+1 that
     * stripTrailingZeros leaves.
     */
    private static String format(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
