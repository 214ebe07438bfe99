// Stand-in for the host class net.minecraft.client.renderer.ItemInHandRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    private final ItemRenderer itemRenderer;

    public ItemInHandRenderer(ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    /** One first-person hand: the item it holds, or the bare main-hand arm. */
    public void renderArmWithItem(AbstractClientPlayer player, float partialTick, float xRot, InteractionHand hand,
            float swingProgress, ItemStack stack, float equipProgress, PoseStack poses, MultiBufferSource buffers, int light) {
        boolean main = hand == InteractionHand.MAIN_HAND;
        HumanoidArm arm = main ? player.m_5737_() : player.m_5737_().m_20828_();
        poses.pushPose();
        // Unlike the game, no equip, swing or use-animation transforms are applied and special
        // items such as maps get no special case.
        if (!stack.m_41619_()) {
            renderItem(player, stack, arm == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, arm == HumanoidArm.LEFT, poses, buffers, light);
        } else if (main && !player.m_20145_()) {
            renderPlayerArm(poses, buffers, light, equipProgress, swingProgress, arm);
        }
        poses.popPose();
    }

    /** The bare first-person arm; the stand-in's player renderer draws the right one. */
    public void renderPlayerArm(PoseStack poses, MultiBufferSource buffers, int light, float equipProgress,
            float swingProgress, HumanoidArm side) {
        AbstractClientPlayer player = Minecraft.m_91087_().f_91074_;
        // Only the right arm is drawn, with no equip or swing offsets, whereas the game draws
        // either arm and moves it by those progress values.
        if (side == HumanoidArm.RIGHT && Minecraft.m_91087_().entityRenderDispatcher.m_114382_(player) instanceof PlayerRenderer renderer) {
            renderer.m_117770_(poses, buffers, light, player);
        }
    }

    public void m_269530_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
            PoseStack poses, MultiBufferSource buffers, int light) {
        renderItem(entity, stack, context, leftHand, poses, buffers, light);
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
            PoseStack poses, MultiBufferSource buffers, int light) {
        if (stack.m_41619_()) return;
        itemRenderer.m_115143_(stack, context, leftHand, poses, buffers, light, OverlayTexture.f_118083_,
                itemRenderer.m_174264_(stack, entity.m_9236_(), entity, entity.m_19879_()));
    }
}
