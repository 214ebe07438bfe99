// Stand-in for the host class net.minecraft.client.renderer.block.model.BakedQuad.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

// Four vertices, each x, y, z, u, v and a normal, in block units; a tint index of -1 means untinted.
public class BakedQuad {
    private final float[][] vertices;
    private final int tintIndex;
    private final Direction direction;
    private final TextureAtlasSprite sprite;

    public BakedQuad(float[][] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.sprite = sprite;
    }

    public float[][] vertices() { return vertices; }

    public boolean m_111304_() { return tintIndex != -1; }

    public int m_111305_() { return tintIndex; }

    public Direction direction() { return direction; }
}
