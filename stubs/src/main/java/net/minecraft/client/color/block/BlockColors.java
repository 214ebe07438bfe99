// Stand-in for the host class net.minecraft.client.color.block.BlockColors.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    // No block registers a tint in this host, so every tint index gives white.
    public int m_92577_(BlockState state, BlockGetter level, BlockPos pos, int tintIndex) {
        // Minecraft gives -1 for an untinted block; this gives 0xFFFFFF.
        return 0xFFFFFF;
    }
}
