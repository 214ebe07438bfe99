// Stand-in for the host class net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher.
package net.minecraft.client.renderer.blockentity;

/**
 * Empty here; the game's dispatcher renders block entities.
 */
public class BlockEntityRenderDispatcher {
}
