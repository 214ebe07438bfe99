// Stand-in for the host class net.minecraft.client.renderer.LevelRenderer.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public class LevelRenderer {
    // The level's block light at the position with open sky (there is no sky-light engine here).
    public static int m_109541_(Level level, BlockPos pos) {
        return LightTexture.m_109885_(level.getBrightness(LightLayer.BLOCK, pos), 15);
    }

    public static int getLightColor(Level level, BlockPos pos) { return m_109541_(level, pos); }
}
