// Stand-in for the host class net.minecraft.core.NonNullList.
package net.minecraft.core;


/**
 * This class is empty here; Minecraft's NonNullList is a List that rejects null elements.
 */
public class NonNullList<E> {
}
