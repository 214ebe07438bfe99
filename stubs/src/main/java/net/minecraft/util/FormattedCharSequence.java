// Stand-in for the host class net.minecraft.util.FormattedCharSequence.
package net.minecraft.util;


// One line of laid-out text; the stand-in keeps its plain string (make one with a lambda: () -> "text").
@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
