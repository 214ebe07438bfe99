// Stand-in for the host class net.minecraft.client.renderer.LevelRenderer.
package net.minecraft.client.renderer;


public class LevelRenderer {
}
