/*
 * Narrows the lazy holder to items and adds shortcuts that build an ItemStack from the resolved
 * item, with either a default or a given count.
 */
package dev.mivaren.backport.registry;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class DeferredItem<T extends Item> extends DeferredHolder<Item, T> {
    public DeferredItem(ResourceLocation id, Supplier<T> factory) { super(id, factory); }
    public ItemStack toStack() { return new ItemStack(get()); }
    public ItemStack toStack(int count) { return new ItemStack(get(), count); }
}
