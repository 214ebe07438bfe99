// Stand-in for the host class net.minecraftforge.fml.ModList.
package net.minecraftforge.fml;


public class ModList {
}
