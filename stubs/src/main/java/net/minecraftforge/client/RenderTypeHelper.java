// Stand-in for the host class net.minecraftforge.client.RenderTypeHelper.
package net.minecraftforge.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;

public class RenderTypeHelper {
    /**
     * The entity render type for drawing a block model's quads of the given chunk layer: translucent entity
     * geometry over the block atlas, which draws solid, cutout and translucent quads alike; cull picks back-face culling.
     */
    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        // Ignores chunkRenderType, unlike Forge, which picks by layer.
        return cull ? RenderType.m_110470_(TextureAtlas.f_118259_) : RenderType.m_110473_(TextureAtlas.f_118259_);
    }
}
