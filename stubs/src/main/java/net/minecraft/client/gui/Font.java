// Stand-in for the host class net.minecraft.client.gui.Font.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

// Measures plainly: every character is 6 pixels wide, lines are 9 pixels high.
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int f_92710_ = 9;

    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(text.text());
    }

    // The longest start of the text that fits in the width.
    public String m_92834_(String text, int width) {
        int chars = Math.max(0, Math.min(text.length(), width / CHAR_WIDTH));
        return text.substring(0, chars);
    }

    // Wraps at spaces (or mid-word when one word is too long) so each line fits in the width.
    public List<FormattedCharSequence> m_92923_(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, width / CHAR_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > perLine) {
                    if (line.length() > 0) { add(lines, line.toString()); line.setLength(0); }
                    add(lines, word.substring(0, perLine));
                    word = word.substring(perLine);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                    add(lines, line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            add(lines, line.toString());
        }
        return lines;
    }

    private static void add(List<FormattedCharSequence> lines, String line) {
        // Lines keep only the plain text; Minecraft's wrapped lines keep each character's style.
        lines.add(() -> line);
    }
}
