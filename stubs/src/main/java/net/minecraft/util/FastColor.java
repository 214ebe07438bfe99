// Stand-in for the host class net.minecraft.util.FastColor.
package net.minecraft.util;


public class FastColor {
    public static class ARGB32 {
    }
}
