// Stand-in for the host class net.minecraft.network.chat.MutableComponent.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.function.Function;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    // Optional key -> format lookup (e.g. lang/en_us.json) used by getString(); null keeps keys as they are.
    public static volatile Function<String, String> language;

    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formats = new ArrayList<>();

    private MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text == null ? "null" : text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object[] args) {
        return new MutableComponent(null, key, args == null ? new Object[0] : args.clone());
    }

    // Translation key, or null for a literal.
    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args.clone();
    }

    public List<Component> getSiblings() {
        return Collections.unmodifiableList(siblings);
    }

    public List<ChatFormatting> getFormats() {
        return Collections.unmodifiableList(formats);
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        // Only records the format; Minecraft merges it into the style, where a later color
        // replaces an earlier one and RESET clears it.
        formats.add(format);
        return this;
    }

    public MutableComponent m_130944_(ChatFormatting... formats) {
        for (ChatFormatting f : formats) m_130940_(f);
        return this;
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text, key, args.clone());
        copy.siblings.addAll(siblings);
        copy.formats.addAll(formats);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(own());
        for (Component c : siblings) out.append(c.getString());
        return out.toString();
    }

    private String own() {
        if (key == null) return text;
        Function<String, String> lookup = language;
        String format = lookup == null ? null : lookup.apply(key);
        if (format == null) return key;
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
        try {
            // Turning %d into %s lets such keys format here, while Minecraft's translation parser
            // accepts only %s, %n$s and %% and shows the raw format string for anything else.
            return String.format(format.replace("%d", "%s"), shown);
        } catch (IllegalFormatException e) {
            return format;
        }
    }

    @Override
    public String toString() {
        if (key == null) return getString();
        StringBuilder out = new StringBuilder(key);
        if (args.length > 0) {
            out.append('[');
            for (int i = 0; i < args.length; i++) {
                if (i > 0) out.append(", ");
                out.append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
            }
            out.append(']');
        }
        for (Component c : siblings) out.append(c.getString());
        return out.toString();
    }
}
