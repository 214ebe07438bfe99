// Stand-in for the host class net.minecraftforge.registries.ForgeRegistries.
package net.minecraftforge.registries;


public class ForgeRegistries {
}
