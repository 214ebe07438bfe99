// Stand-in for the host class net.minecraft.world.item.crafting.Ingredient.
package net.minecraft.world.item.crafting;


public class Ingredient {
}
