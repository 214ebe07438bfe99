// Stand-in for the host class net.minecraftforge.registries.RegistryObject.
package net.minecraftforge.registries;


public class RegistryObject<T extends Object> {
}
