/*
 * Adjusts a living entity's humanoid model and pose stack between setupAnim and drawing, then
 * resets the model rig when render returns. A player with the full Hammer set gets the Hammer rig,
 * optional hand motion with a strike turned toward the head's offset from the body, and a scale
 * pinned at the soles. Otherwise only the skin under single Hammer pieces is hidden.
 */
package dev.mivaren.taran.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.client.HammerArmorModel;
import dev.mivaren.client.HammerClient;
import dev.mivaren.client.HammerMotion;
import dev.mivaren.client.HammerVisualRig;
import dev.mivaren.item.HammerArmorItem;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
abstract class HammerArmorRendererMixin {
    /**
     * Returns the renderer's model. Both hooks act only when it is a HumanoidModel.
     */
    @Shadow public abstract EntityModel<?> m_7200_();

    /** Restores the model rig once the entity has been rendered. */
    @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN"))
    private void aegis$restoreHammerRig(LivingEntity entity, float yRot, float partialTick,
                                        PoseStack poses, MultiBufferSource buffers, int packedLight,
                                        CallbackInfo callback) {
        // The renderer reuses one model for every entity it draws, so without this step rig
        // changes from the hook below would carry over to the next entity.
        if (m_7200_() instanceof HumanoidModel<?> model) HammerVisualRig.restore(model);
    }

    /**
     * Placed right after setupAnim so the rig overrides the animated pose but is still in place
     * before the model is drawn with this pose stack.
     */
    @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Lnet/minecraft/world/entity/Entity;FFFFF)V",
                     shift = At.Shift.AFTER))
    private void aegis$hammerDesignScale(LivingEntity entity, float yRot, float partialTick,
                                         PoseStack poses, MultiBufferSource buffers, int packedLight,
                                         CallbackInfo callback) {
        if (entity instanceof Player && HammerArmorItem.hasFullSet(entity)) {
            if (m_7200_() instanceof HumanoidModel<?> model) {
                HammerVisualRig.apply(model);
                if (HammerClient.ownsHands(entity)) {
                    HammerMotion.Frame frame = HammerClient.frame(entity, partialTick, false);
                    HammerVisualRig.motion(model, frame);
                    // Yaw and body yaw are each interpolated between their previous and current
                    // values by partialTick.
                    float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
                    float body = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
                    // The wrapped difference is the head's turn from the body. Yaw 170 and body
                    // -170 give 340, which wraps to -20 degrees, about -0.349 radians.
                    HammerVisualRig.strikeFacing(model, frame,
                            (float) Math.toRadians(Mth.m_14177_(yaw - body)));
                }
            }
            float scale = HammerArmorModel.VISUAL_SCALE;
            // Scale about the soles so the feet stay planted.
            poses.m_252880_(0.0F, 1.5F, 0.0F);
            poses.m_85841_(scale, scale, scale);
            // A model point y ends at 1.5 + scale * (y - SOLE_Y / 16), so the sole height lands at
            // 1.5 blocks (24 model pixels), and with scale 1 and SOLE_Y 24 the three steps cancel.
            poses.m_252880_(0.0F, -HammerArmorModel.SOLE_Y / 16.0F, 0.0F);
        } else if (m_7200_() instanceof HumanoidModel<?> model) {
            // Without the full set, hide only the skin under individual Hammer pieces.
            HammerVisualRig.hideCoveredSkin(model,
                    entity.m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof HammerArmorItem,
                    entity.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof HammerArmorItem);
        }
    }
}
