// Stand-in for the host class net.minecraft.client.renderer.texture.TextureManager.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

// Textures registered by location.
public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new LinkedHashMap<>();

    public void m_118495_(ResourceLocation location, DynamicTexture texture) {
        textures.put(location, texture);
    }
}
