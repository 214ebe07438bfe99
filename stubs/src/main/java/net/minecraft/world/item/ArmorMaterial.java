// Stand-in for the host class net.minecraft.world.item.ArmorMaterial.
package net.minecraft.world.item;


public interface ArmorMaterial {
}
