// Stand-in for the host class net.minecraftforge.common.MinecraftForge.
package net.minecraftforge.common;


public class MinecraftForge {
}
