// Stand-in for the host class net.minecraft.client.renderer.LightTexture.
package net.minecraft.client.renderer;

// Packed light: block light (0..15) times 16 in the low half, sky light times 16 in the high half.
public class LightTexture {
    private boolean lightLayerOn;

    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int m_109883_(int packedLight) {
        return packedLight >> 4 & 65535;
    }

    public static int m_109894_(int packedLight) {
        return packedLight >> 20 & 65535;
    }

    /**
     * Only sets a flag; no texture is bound.
     */
    public void m_109896_() { lightLayerOn = true; }

    public void m_109891_() { lightLayerOn = false; }
}
