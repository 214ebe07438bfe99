// Stand-in for the host class net.minecraftforge.registries.ForgeRegistries.
package net.minecraftforge.registries;


// Forge's registries are the stand-in's one store (BuiltInRegistries.registry(key) is an IForgeRegistry too).
public class ForgeRegistries {
}
