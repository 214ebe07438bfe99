// Stand-in for the host class net.minecraft.client.renderer.texture.OverlayTexture.
package net.minecraft.client.renderer.texture;

// Packed overlay coordinates: u (white flash, 0..15) in the low 16 bits, v (10 normal, 3 hurt red) in the high ones.
public class OverlayTexture {
    public static final int f_118083_ = m_118093_(0, 10);
    public static final int NO_OVERLAY = f_118083_;

    public static int m_118093_(int u, int v) {
        return u | v << 16;
    }
}
