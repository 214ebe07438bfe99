// Stand-in for the host class net.minecraft.client.renderer.GameRenderer.
package net.minecraft.client.renderer;


public class GameRenderer {
}
