// Stand-in for the host class net.minecraft.core.Rotations.
package net.minecraft.core;


public class Rotations {
}
