// Stand-in for the host class net.minecraftforge.common.extensions.IForgeItem.
package net.minecraftforge.common.extensions;


/**
 * Empty here; Forge's interface has many default item hooks.
 */
public interface IForgeItem {
}
