/*
 * Draws the carried rocket rig onto humanoid models whose hands RocketCarryClient owns. It
 * subtracts the handling body pitch from the model's pitch to get a base pitch, fetches the carry
 * frame, and compensates it for body motion. It then renders the rig in the model part's space.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public final class RocketHeldLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {

    public RocketHeldLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int light,
                        T entity, float walk, float amount, float partial,
                        float age, float yaw, float pitch) {
        if (!RocketCarryClient.ownsHands(entity) || entity.m_20145_()) return;
        M model = m_117386_();
        RocketHandlingMotion.Body body = RocketCarryClient.body(entity, partial);
        // The f_102810_ part's f_104203_ angle includes the handling pitch, so subtracting it
        // recovers the base. frame expects that base in degrees.
        float basePitch = model.f_102810_.f_104203_ - body.pitch();
        RocketCarryMotion.Frame frame = RocketHandlingMotion.compensate(
                RocketCarryClient.frame(entity, partial, false, basePitch * 180f / (float) Math.PI),
                basePitch, body);
        // Push and pop keep the part transform from leaking into later layers.
        poseStack.m_85836_();
        model.f_102810_.m_104299_(poseStack);
        RocketCarryRig.get().render(poseStack, buffers, light, model, frame, false,
                RocketCarryClient.loaded(entity), RocketCarryClient.aim(entity, partial),
                RocketCarryClient.reloadTime(entity, partial));
        poseStack.m_85849_();
    }
}
