/*
 * Render layer that records aura armor geometry for the outline effect. For each qualifying player
 * it poses four aura armor models and renders them into the Capture from AuraOutlineEffect.begin,
 * so only vertex positions are kept for the mask and nothing reaches the real buffers.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.backport.client.RenderCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class AuraOutlineLayer<T extends LivingEntity, M extends HumanoidModel<T>>
	extends RenderLayer<T, M> {
	/**
	 * Index order here matches models, so models[i] is always the piece for SLOTS[i].
	 */
	private static final EquipmentSlot[] SLOTS = {
		EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
	};
	private final AuraArmorModel[] models = new AuraArmorModel[4];

	public AuraOutlineLayer(RenderLayerParent<T, M> parent, EntityModelSet set) {
		super(parent);
		// One model per slot, built once from the model set when the layer is constructed.
		for (int i = 0; i < 4; i++)
			models[i] = new AuraArmorModel(set.m_171103_(AuraArmorModel.id(SLOTS[i])));
	}

	@Override
	public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity,
		float swing, float amount, float partial, float age, float yaw, float pitch) {
		if (!(entity instanceof Player player) || player.m_20145_()
			|| !AuraCombatClient.visual(player))
			return;
		var mc = Minecraft.m_91087_();
		if (player == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) return;
		// Players whose m_20238_ value against the camera position exceeds 1,024 are not captured.
		if (player.m_20238_(mc.f_91063_.m_109153_().m_90583_()) > 1_024D) return;
		var capture = AuraOutlineEffect.begin(player, partial);
		// Null when the effect has failed, the 16-capture cap is reached, or the aura is too
		// faint.
		if (capture == null) return;
		// Pose each armor piece like the wearer's model and record its geometry into the capture.
		for (int i = 0; i < 4; i++) {
			var model = models[i];
			((HumanoidModel) m_117386_()).m_102872_(model);
			model.prepare(SLOTS[i], player, partial);
			// The light, overlay and color arguments have no effect, because Capture keeps
			// positions only.
			model.m_7695_(pose, capture, 0x00F0_00F0, OverlayTexture.f_118083_,
				RenderCompat.red(-1), RenderCompat.green(-1), RenderCompat.blue(-1),
				RenderCompat.alpha(-1));
		}
	}
}
