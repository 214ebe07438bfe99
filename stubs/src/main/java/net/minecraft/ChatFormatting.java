// Stand-in for the host class net.minecraft.ChatFormatting.
package net.minecraft;


public enum ChatFormatting {
    BOLD, DARK_AQUA, DARK_GRAY, DARK_PURPLE, GOLD, GRAY, LIGHT_PURPLE, WHITE, YELLOW;
}
