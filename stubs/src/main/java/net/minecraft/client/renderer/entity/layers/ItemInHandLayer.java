// Stand-in for the host class net.minecraft.client.renderer.entity.layers.ItemInHandLayer.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import org.joml.Quaternionf;

// Draws the main-hand and off-hand items at the model's hands.
public class ItemInHandLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private final ItemInHandRenderer itemInHandRenderer;

    public ItemInHandLayer(RenderLayerParent<T, M> renderer, ItemInHandRenderer itemInHandRenderer) {
        super(renderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override public void m_6494_(PoseStack poses, MultiBufferSource buffers, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        render(poses, buffers, light, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
    }

    public void render(PoseStack poses, MultiBufferSource buffers, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // For baby entities Minecraft's layer shifts items up and halves their scale before
        // drawing them; this stub draws every entity's items at full size.
        boolean right = entity.m_5737_() == HumanoidArm.RIGHT;
        ItemStack rightStack = right ? entity.m_21205_() : entity.m_21206_();
        ItemStack leftStack = right ? entity.m_21206_() : entity.m_21205_();
        renderArmWithItem(entity, rightStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, poses, buffers, light);
        renderArmWithItem(entity, leftStack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, poses, buffers, light);
    }

    protected void renderArmWithItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, HumanoidArm arm,
            PoseStack poses, MultiBufferSource buffers, int light) {
        if (stack.m_41619_() || !(m_117386_() instanceof ArmedModel model)) return;
        poses.m_85836_();
        model.translateToHand(arm, poses);
        poses.m_252781_(new Quaternionf().rotationX(-(float) Math.PI / 2.0F));
        poses.m_252781_(new Quaternionf().rotationY((float) Math.PI));
        boolean left = arm == HumanoidArm.LEFT;
        poses.m_252880_((left ? -1 : 1) / 16.0F, 0.125F, -0.625F);
        itemInHandRenderer.m_269530_(entity, stack, context, left, poses, buffers, light);
        poses.m_85849_();
    }
}
