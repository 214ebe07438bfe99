/*
 * Draws the shield part of RoadwardenShieldModel's layer as an item, using the armor texture. The
 * part is baked once in the constructor with both scale fields set to 1.2. m_108829_ flips the
 * pose into model space, turns it 180 degrees for the GUI and third-person contexts, enlarges it
 * further in the GUI, and draws it with the light and overlay it was given.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mivaren.MivaRen;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class RoadwardenShieldItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Cutout render type without backface culling.
     */
    private static final RenderType TEXTURE = RenderType.entityCutoutNoCull(MivaRen.id("textures/models/armor/roadwarden_layer_1.png"));
    private final ModelPart shield;

    public RoadwardenShieldItemRenderer(BlockEntityRenderDispatcher blockEntityRenderDispatcher, EntityModelSet entityModelSet) {
        super(blockEntityRenderDispatcher, entityModelSet);
        // Baked once per renderer and reused for every draw.
        shield = RoadwardenShieldModel.createLayer().bakeRoot().getChild("shield");
        shield.f_233554_ = 1.2F;
        shield.f_233553_ = 1.2F;
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext mode, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        pose.pushPose();
        // Flip Y and Z from item space into model space.
        pose.scale(1.0F, -1.0F, -1.0F);
        if (mode == ItemDisplayContext.GUI || mode == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || mode == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
            pose.mulPose(Axis.YP.rotationDegrees(180.0F));
        }
        // Applies only in the GUI, on top of the 180 degree turn.
        if (mode == ItemDisplayContext.GUI) pose.scale(1.28F, 1.28F, 1.28F);
        VertexConsumer vertices = ItemRenderer.m_115222_(buffers, TEXTURE, true, stack.m_41790_());
        shield.m_104301_(pose, vertices, light, overlay);
        pose.popPose();
    }
}
