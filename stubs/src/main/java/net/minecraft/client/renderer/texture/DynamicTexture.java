// Stand-in for the host class net.minecraft.client.renderer.texture.DynamicTexture.
package net.minecraft.client.renderer.texture;


public class DynamicTexture {
}
