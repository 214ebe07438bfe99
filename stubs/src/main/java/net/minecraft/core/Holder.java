// Stand-in for the host class net.minecraft.core.Holder.
package net.minecraft.core;


public interface Holder<T> {
}
