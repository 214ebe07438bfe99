// Stand-in for the host class net.minecraft.client.renderer.block.BlockRenderDispatcher.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private final BlockModelShaper shaper = new BlockModelShaper();

    public BlockModelShaper m_110907_() { return shaper; }

    public BakedModel m_110910_(BlockState state) { return shaper.m_110893_(state); }

    // Draws the block's model quads, all sides, into each of its render types.
    public void renderSingleBlock(BlockState state, PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
        // Every quad is drawn in white whatever the render shape, unlike Minecraft, which skips
        // invisible shapes, tints by block colour and hands animated entity blocks to their item
        // renderer.
        BakedModel model = m_110910_(state);
        RandomSource random = RandomSource.m_216327_();
        for (RenderType type : model.getRenderTypes(state, random, ModelData.EMPTY)) {
            VertexConsumer consumer = buffers.m_6299_(type);
            for (Direction side : Direction.values()) {
                model.getQuads(state, side, random, ModelData.EMPTY, type).forEach(quad ->
                        consumer.putBulkData(poses.m_85850_(), quad, 1.0F, 1.0F, 1.0F, 1.0F, light, overlay, false));
            }
            model.getQuads(state, null, random, ModelData.EMPTY, type).forEach(quad ->
                    consumer.putBulkData(poses.m_85850_(), quad, 1.0F, 1.0F, 1.0F, 1.0F, light, overlay, false));
        }
    }
}
