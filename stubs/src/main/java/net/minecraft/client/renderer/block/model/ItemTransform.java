// Stand-in for the host class net.minecraft.client.renderer.block.model.ItemTransform.
package net.minecraft.client.renderer.block.model;


public class ItemTransform {
}
