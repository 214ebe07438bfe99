/*
 * Draws a compact status box with a title, wrapped detail lines and a bottom progress bar. Its
 * width comes from the widest unwrapped text, clamped to what the screen allows. Its height grows
 * by 11 for each line past two. The box sits to the right of the hotbar, or centred and raised
 * when that would overflow. Null details are skipped, so callers can pass fixed-length lists with
 * gaps.
 */
package dev.mivaren.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/** Compact status panel with a title, wrapped detail lines and a progress bar. */
public final class CompactArmorHud {
    private static final int BACKGROUND = 0xDA161C1F;
    private static final int TRACK = 0xFF373D3E;
    private static final int LABEL = 0xFFB7BABC;
    private static final int DETAIL = 0xFFA3AAAC;

    private CompactArmorHud() {}

    public static void draw(GuiGraphics graphics, Font font, Component title,
                            Component primary, Component secondary, float progress,
                            int accent) {
        // Passing null as the third detail means it adds no line.
        draw(graphics, font, title, primary, secondary, null, progress, accent);
    }

    public static void draw(GuiGraphics graphics, Font font, Component title,
                            Component primary, Component secondary,
                            Component tertiary, float progress, int accent) {
        drawLines(graphics, font, title, Arrays.asList(
                primary, secondary, tertiary), progress, accent);
    }

    public static void drawLines(GuiGraphics graphics, Font font, Component title,
                                 List<Component> details, float progress,
                                 int accent) {
        int screenWidth = graphics.m_280182_();
        // The box is never wider than 208 or than the screen minus 8, and never narrower than 56.
        int maxWidth = Math.max(56, Math.min(208, screenWidth - 8));
        int desired = font.m_92852_(title);
        for (Component detail : details) {
            if (detail != null) desired = Math.max(desired, font.m_92852_(detail));
        }
        // The widest text plus 12 of padding sets the width, at least 112 and at most maxWidth. A
        // widest detail of 150 on a 427-wide screen gives 162.
        int width = Math.min(maxWidth, Math.max(112, desired + 12));
        int textWidth = Math.max(1, width - 12);
        List<Line> lines = new ArrayList<>();
        // The title comes first in the label color, and then each detail wraps to the same inner
        // width.
        add(lines, font, title, textWidth, LABEL);
        for (int index = 0; index < details.size(); index++) {
            add(lines, font, details.get(index), textWidth,
                    index == 0 ? accent : DETAIL);
        }

        // A height of 32 fits two lines plus the bar, and each extra line adds 11, so four lines
        // give 54.
        int height = 32 + Math.max(0, lines.size() - 2) * 11;
        int x = screenWidth / 2 + 99, y = graphics.m_280206_() - height - 6;
        // If the box would pass within 4 pixels of the right edge, it is centred instead and
        // raised 48 pixels to clear the hotbar.
        if (x + width > screenWidth - 4) {
            x = (screenWidth - width) / 2;
            y -= 48;
        }
        x = Math.max(4, x);
        y = Math.max(4, y);
        graphics.m_280509_(x, y, x + width, y + height, BACKGROUND);
        graphics.m_280509_(x, y, x + 2, y + height, accent);
        for (int index = 0; index < lines.size(); index++) {
            Line line = lines.get(index);
            graphics.m_280649_(font, line.text(), x + 6, y + 4 + index * 11,
                    line.color(), false);
        }
        graphics.m_280509_(x + 6, y + height - 5, x + width - 6,
                y + height - 3, TRACK);
        // Progress is clamped to 0–1 and rounded over the inner width. At 0.5 on a 162-wide box,
        // 75 pixels are filled, and nothing is drawn at zero.
        int filled = Math.round((width - 12)
                * Mth.m_14036_(progress, 0.0F, 1.0F));
        if (filled > 0) {
            graphics.m_280509_(x + 6, y + height - 5, x + 6 + filled,
                    y + height - 3, accent);
        }
    }

    private record Line(FormattedCharSequence text, int color) {}

    private static void add(List<Line> output, Font font, Component component,
                            int width, int color) {
        if (component == null) return;
        // A component wider than the given width is split into several lines, and each of them
        // takes the same color.
        for (FormattedCharSequence line : font.m_92923_(component, width)) {
            output.add(new Line(line, color));
        }
    }
}
