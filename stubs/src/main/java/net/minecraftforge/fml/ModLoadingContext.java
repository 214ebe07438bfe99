// Stand-in for the host class net.minecraftforge.fml.ModLoadingContext.
package net.minecraftforge.fml;


public class ModLoadingContext {
}
