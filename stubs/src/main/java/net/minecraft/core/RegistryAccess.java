// Stand-in for the host class net.minecraft.core.RegistryAccess.
package net.minecraft.core;


public interface RegistryAccess {
}
