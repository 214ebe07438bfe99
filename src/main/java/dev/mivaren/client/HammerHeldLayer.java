/*
 * Render layer that draws the hammer grip rig on humanoid models. It skips entities failing
 * m_20145_ or not owning hands per HammerClient, and moves into the model body's frame. A detached
 * entity lets HammerWorldFlight adjust the pose first.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public final class HammerHeldLayer<T extends LivingEntity, M extends HumanoidModel<T>>
		extends RenderLayer<T, M> {

	public HammerHeldLayer(RenderLayerParent<T, M> parent) {
		super(parent);
	}

	@Override
	public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity,
			float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
			float netHeadYaw, float headPitch) {
		if (entity.m_20145_() || !HammerClient.ownsHands(entity)) return;

		// The push and pop keep body transforms from leaking into later layers.
		poseStack.m_85836_();
		// Render in the model body's local frame.
		this.m_117386_().f_102810_.m_104299_(poseStack);

		HammerMotion.Frame frame = HammerClient.frame(entity, partialTick, false);
		// detached also drives the rig's last argument, which gets its negation.
		boolean detached = HammerClient.detached(entity, partialTick);
		if (detached) HammerWorldFlight.receiver(entity, poseStack, frame);
		HammerGripRig.get().render(poseStack, buffer, packedLight, this.m_117386_(), frame, false, !detached);
		poseStack.m_85849_();
	}
}
