// Stand-in for the host class net.minecraft.core.Registry.
package net.minecraft.core;


public interface Registry<T> {
}
