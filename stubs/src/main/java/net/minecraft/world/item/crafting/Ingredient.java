// Stand-in for the host class net.minecraft.world.item.crafting.Ingredient.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

// Matches stacks of any of its items.
public class Ingredient {
    private final List<Item> items;

    private Ingredient(List<Item> items) {
        this.items = items;
    }

    public static Ingredient m_43929_(ItemLike... items) {
        List<Item> list = new ArrayList<>();
        for (ItemLike item : items) list.add(item.m_5456_());
        return new Ingredient(List.copyOf(list));
    }

    public boolean test(ItemStack stack) {
        // With no items this matches nothing; Minecraft's empty ingredient matches empty stacks.
        return stack != null && !stack.m_41619_() && items.contains(stack.m_41720_());
    }

    @Override
    public String toString() {
        return "Ingredient" + items;
    }
}
