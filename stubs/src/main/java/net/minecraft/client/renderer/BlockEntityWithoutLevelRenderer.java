// Stand-in for the host class net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

// Draws items with a custom renderer; the base draws nothing.
public class BlockEntityWithoutLevelRenderer {
    protected final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    protected final EntityModelSet entityModelSet;

    public BlockEntityWithoutLevelRenderer(BlockEntityRenderDispatcher blockEntityRenderDispatcher, EntityModelSet entityModelSet) {
        this.blockEntityRenderDispatcher = blockEntityRenderDispatcher;
        this.entityModelSet = entityModelSet;
    }

    /**
     * The body is empty here, so nothing is drawn, unlike the game's renderer, which draws
     * block-entity items such as chests, shields and banners.
     */
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack poses, MultiBufferSource buffers,
            int light, int overlay) {
    }
}
