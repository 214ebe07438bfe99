// Stand-in for the host class net.minecraft.util.RandomSource.
package net.minecraft.util;


public interface RandomSource {
}
