/*
 * Builds the standard armor-set tooltip block from translation keys under
 * "tooltip.mivaren.set.<set>.". The two shorter overloads fill in defaults and pass on to the full
 * one: the first supplies no state line, and the second uses the plain passive, ability, special
 * and recovery keys with no arguments. The full form always writes a blank line, a title and a
 * role line, then either the collapsed view or the labelled detail lines.
 */
package dev.mivaren.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class ArmorSetTooltips {
    private ArmorSetTooltips() {}

    public static void add(List<Component> tooltip, String set, ChatFormatting accent) {
        add(tooltip, set, accent, null);
    }

    public static void add(List<Component> tooltip, String set, ChatFormatting accent, Component state) {
        // For example, set "prime" yields keys such as "tooltip.mivaren.set.prime.ability" and
        // "tooltip.mivaren.set.prime.recovery".
        String root = "tooltip.mivaren.set." + set + ".";
        add(tooltip, set, accent, state,
                Component.m_237115_(root + "passive"),
                Component.m_237115_(root + "ability"),
                Component.m_237115_(root + "special"),
                Component.m_237115_(root + "recovery"));
    }

    public static void add(List<Component> tooltip, String set, ChatFormatting accent, Component state,
            Component passive, Component ability, Component special, Component recovery) {
        String root = "tooltip.mivaren.set." + set + ".";
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237113_("◆ ").m_130940_(accent)
                .m_7220_(Component.m_237115_(root + "title").m_130944_(ChatFormatting.WHITE, ChatFormatting.BOLD)));
        tooltip.add(Component.m_237115_(root + "role").m_130940_(ChatFormatting.DARK_GRAY));
        // Without shift held, only the state line and a hint are shown
        if (!Screen.m_96638_()) {
            if (state != null) tooltip.add(state.m_6881_().m_130940_(accent));
            tooltip.add(Component.m_237110_("tooltip.mivaren.set.hold_shift",
                            Component.m_237115_("key.keyboard.left.shift")
                                    .m_130944_(accent, ChatFormatting.BOLD))
                    .m_130940_(ChatFormatting.DARK_GRAY));
            return;
        }
        // With shift held, the state comes first when one is given, followed by the four details
        // in fixed order.
        if (state != null) tooltip.add(detail("tooltip.mivaren.set.label.state", state, accent));
        tooltip.add(detail("tooltip.mivaren.set.label.passive", passive, accent));
        tooltip.add(detail("tooltip.mivaren.set.label.ability", ability, accent));
        tooltip.add(detail("tooltip.mivaren.set.label.special", special, accent));
        tooltip.add(detail("tooltip.mivaren.set.label.recovery", recovery, accent));
    }

    /**
     * Each detail line is indented by two spaces and holds a bold accent label, two more spaces,
     * then the value in gray.
     */
    private static Component detail(String labelKey, Component value, ChatFormatting accent) {
        MutableComponent line = Component.m_237113_("  ");
        line.m_7220_(Component.m_237115_(labelKey).m_130944_(accent, ChatFormatting.BOLD));
        line.m_7220_(Component.m_237113_("  "));
        line.m_7220_(value.m_6881_().m_130940_(ChatFormatting.GRAY));
        return line;
    }
}
