// Stand-in for the host class net.minecraft.util.FastColor.
package net.minecraft.util;


public class FastColor {
    public static class ARGB32 {
        // Packs alpha, red, green, blue (0..255 each) into one int.
        public static int m_13660_(int a, int r, int g, int b) {
            return (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
        }
    }
}
