/*
 * Render layer that draws an extra glow model over humanoid entities wearing any graviton helmet,
 * chestplate or boots. Each frame it returns early when none of the three is worn or when m_20145_
 * is true. Otherwise it copies the parent model into its own model and runs the two setup calls on
 * it. It then passes the chestplate's charge and cooldown to animateCore and renders only the worn
 * pieces, with a hover flag for players.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.backport.component.ItemData;
import dev.mivaren.mechanic.GravityHoverManager;
import dev.mivaren.registry.ModDataComponents;
import dev.mivaren.registry.ModItems;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class MivaRenGlowLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private final MivaRenModel glowModel;

    public MivaRenGlowLayer(RenderLayerParent<T, M> parent, EntityModelSet modelSet) {
        super(parent);
        // The glow model is built once, from the OUTER_LAYER part, and is reused on every frame.
        this.glowModel = new MivaRenModel(modelSet.m_171103_(MivaRenModel.OUTER_LAYER));
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                        T entity, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // These three flags also tell renderGlow which pieces to draw.
        boolean head = entity.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.GRAVITON_HELMET.get());
        boolean chest = entity.m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.GRAVITON_CHESTPLATE.get());
        boolean feet = entity.m_6844_(EquipmentSlot.FEET).m_150930_(ModItems.GRAVITON_BOOTS.get());
        if (!head && !chest && !feet) return;
        if (entity.m_20145_()) return;

        // The copy from the parent model runs first, then the two setup calls apply this frame's
        // arguments to glowModel.
        copyProperties((HumanoidModel<?>) this.m_117386_(), this.glowModel);
        this.glowModel.m_6839_(entity, limbSwing, limbSwingAmount, partialTick);
        this.glowModel.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        ItemStack chestStack = entity.m_6844_(EquipmentSlot.CHEST);
        // Charge and cooldown fall back to 0 when the chest slot is not the graviton chestplate or
        // lacks the component, so helmet-only or boots-only wearers still animate the core.
        int core = chestStack.m_150930_(ModItems.GRAVITON_CHESTPLATE.get())
            ? ItemData.getOrDefault(chestStack, ModDataComponents.GRAVITY_CHARGE.get(), Integer.valueOf(0)) : 0;
        int cooldown = chestStack.m_150930_(ModItems.GRAVITON_CHESTPLATE.get())
            ? ItemData.getOrDefault(chestStack, ModDataComponents.GRAVITY_COOLDOWN.get(), Integer.valueOf(0)) : 0;
        // The same time value, f_19797_ plus partialTick, goes to both animateCore and renderGlow.
        this.glowModel.animateCore(entity, core, cooldown, entity.f_19797_ + partialTick);
        // Only players can hover; any other living entity passes false.
        boolean hovering = entity instanceof Player player && GravityHoverManager.isActive(player);
        this.glowModel.renderGlow(poseStack, bufferSource, head, chest, feet,
            hovering, entity.f_19797_ + partialTick);
    }

    /**
     * The raw cast lets two models with unrelated wildcard type arguments be passed to m_102872_.
     */
    private static void copyProperties(HumanoidModel<?> source, HumanoidModel<?> target) {
        ((HumanoidModel) source).m_102872_(target);
    }
}
