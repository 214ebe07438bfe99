/*
 * Builds the set tooltips for the pale judge and flamethrower armor, using static helpers with no
 * state. Each method first adds the four main lines through ArmorSetTooltips.add, with figures
 * read from IvoryAbilities or the given material. It then appends dark gray notes only when
 * Screen.m_96638_() returns true. All decimals go through number.
 */
package dev.mivaren.item;

import dev.mivaren.backport.ArmorMaterial;
import dev.mexer.ivorytyrant.IvoryAbilities;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;

public final class JudgeFlamethrowerTooltips {
    private JudgeFlamethrowerTooltips() {}

    public static void judge(List<Component> tooltip) {
        String key = "tooltip.mivaren.set.pale_judge.";
        // Yields a tick count rather than seconds: 6000 divided by the per-tick drain, rounded up.
        // A drain of 50 gives 120 ticks, later shown as 6 after the division by 20.
        int drainSeconds = (int)Math.ceil(6000.0 / IvoryAbilities.laserDrainPerTick());
        // Counts recharge intervals, rounded up, and multiplies by 3. A rate of 100 gives 60
        // intervals, so 180, shown as 9 after dividing by 20.
        int rechargeSeconds = (int)Math.ceil(6000.0 / IvoryAbilities.laserRechargePerInterval()) * 3;
        // Each per-pulse damage value is doubled before display.
        ArmorSetTooltips.add(tooltip, "pale_judge", ChatFormatting.WHITE, null,
                Component.m_237115_(key + "passive"),
                Component.m_237110_(key + "ability", number(IvoryAbilities.laserRange())),
                Component.m_237110_(key + "special", number(IvoryAbilities.initialDamagePerPulse() * 2.0F),
                        number(IvoryAbilities.focusedDamagePerPulse() * 2.0F),
                        number(IvoryAbilities.maximumDamagePerPulse(false) * 2.0F)),
                Component.m_237110_(key + "recovery", number(drainSeconds / 20.0),
                        number(rechargeSeconds / 20.0), number(IvoryAbilities.laserRechargeDelayTicks() / 20.0)));
        // Returns without the extra notes unless Screen.m_96638_() is true, so the short tooltip
        // holds only the four set lines.
        if (!Screen.m_96638_()) return;
        note(tooltip, key + "focus", number(1.0),
                number(3.0), number(IvoryAbilities.maximumDamagePerPulse(true) * 2.0F));
        note(tooltip, key + "target");
        note(tooltip, key + "movement", Math.round(60.0));
    }

    public static void flamethrower(List<Component> tooltip, ArmorMaterial material) {
        String key = "tooltip.mivaren.set.flamethrower.";
        // Adds the material's defense for all four slot types, giving the whole-set armor figure.
        int armor = material.m_7366_(ArmorItem.Type.HELMET) + material.m_7366_(ArmorItem.Type.CHESTPLATE)
                + material.m_7366_(ArmorItem.Type.LEGGINGS) + material.m_7366_(ArmorItem.Type.BOOTS);
        ArmorSetTooltips.add(tooltip, "flamethrower", ChatFormatting.GOLD, null,
                Component.m_237110_(key + "passive", armor),
                Component.m_237115_(key + "ability"),
                Component.m_237110_(key + "special", Math.round(50.0F), Math.round(50.0)),
                Component.m_237110_(key + "recovery", number(8.0), number(30.0), number(30.0)));
        if (!Screen.m_96638_()) return;
        note(tooltip, key + "jet", number(15.0), number(4.5), number(0.5), number(6.4));
        note(tooltip, key + "resistance");
        note(tooltip, key + "shield");
        note(tooltip, key + "limits");
    }

    /**
     * Appends one translatable line with the given arguments, styled dark gray so it stands apart
     * from the main set lines.
     */
    private static void note(List<Component> tooltip, String key, Object... args) {
        tooltip.add(Component.m_237110_(key, args).m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * Uses the same two-decimal half-up rounding with trailing zeros stripped, for example 4.5
     * gives "4.5" and 30.0 gives "30".
     */
    private static String number(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
