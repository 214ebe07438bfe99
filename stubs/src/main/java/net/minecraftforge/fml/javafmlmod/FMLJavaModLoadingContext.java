// Stand-in for the host class net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext.
package net.minecraftforge.fml.javafmlmod;


public class FMLJavaModLoadingContext {
}
