// Stand-in for the host class net.minecraft.core.registries.Registries.
package net.minecraft.core.registries;


public class Registries {
}
