// Stand-in for the host class net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer.
package net.minecraft.client.renderer;


public class BlockEntityWithoutLevelRenderer {
}
