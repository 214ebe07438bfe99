/*
 * Before HumanoidArmorLayer draws an armor piece, it passes the piece and the layer's humanoid
 * model to ArmorRenderer.render. If that call returns true, the vanilla method is cancelled so the
 * piece is not drawn a second time.
 */
package dev.mivaren.backport.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.backport.client.ArmorRenderer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link ArmorRenderer} draw an armor piece itself; when it does,
 * vanilla's rendering of that piece is cancelled.
 */
@Mixin(HumanoidArmorLayer.class)
public abstract class ArmorLayerMixin {

    /**
     * Injecting at HEAD runs ahead of any vanilla drawing, and cancellable = true is required for
     * ci.cancel() to be allowed.
     */
    @Inject(method = "renderArmorPiece", at = @At("HEAD"), cancellable = true)
    private void aegis$layers(PoseStack pose, MultiBufferSource buffers, LivingEntity wearer,
            EquipmentSlot slot, int light, HumanoidModel<?> original, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not statically a
        // RenderLayer; at runtime this is the armor layer itself.
        EntityModel<?> model = ((RenderLayer<?, ?>) (Object) this).m_117386_();
        // A non-humanoid model skips ArmorRenderer entirely and vanilla rendering proceeds
        // unchanged.
        if (model instanceof HumanoidModel<?> humanoid
                && ArmorRenderer.render(pose, buffers, wearer, slot, light, original, humanoid)) {
            ci.cancel();
        }
    }
}
