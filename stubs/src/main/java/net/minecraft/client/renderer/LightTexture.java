// Stand-in for the host class net.minecraft.client.renderer.LightTexture.
package net.minecraft.client.renderer;


public class LightTexture {
}
