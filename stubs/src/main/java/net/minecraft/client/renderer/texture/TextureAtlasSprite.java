// Stand-in for the host class net.minecraft.client.renderer.texture.TextureAtlasSprite.
package net.minecraft.client.renderer.texture;


public class TextureAtlasSprite {
}
