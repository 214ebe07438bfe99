// Stand-in for the host class net.minecraft.Util.
package net.minecraft;


public class Util {
}
