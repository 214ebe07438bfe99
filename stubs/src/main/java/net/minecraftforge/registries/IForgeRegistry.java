// Stand-in for the host class net.minecraftforge.registries.IForgeRegistry.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

// Forge's view of a registry; the stand-in's registries (net.minecraft.core.MappedRegistry) are both.
public interface IForgeRegistry<V> {
    ResourceKey<Registry<V>> getRegistryKey();
}
