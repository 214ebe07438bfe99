// Stand-in for the host class net.minecraftforge.fml.LogicalSide.
package net.minecraftforge.fml;


public enum LogicalSide {
    CLIENT, SERVER;
}
