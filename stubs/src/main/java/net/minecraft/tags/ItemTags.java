// Stand-in for the host class net.minecraft.tags.ItemTags.
package net.minecraft.tags;


public class ItemTags {
}
