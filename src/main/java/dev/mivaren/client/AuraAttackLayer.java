/*
 * Draws aura attack and active hand effects on players by posing a chest-layer armor model like
 * the player and passing it to the effect renderers; the armor itself isn't drawn here.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class AuraAttackLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
	private final AuraArmorModel model;

	public AuraAttackLayer(RenderLayerParent<T, M> parent, EntityModelSet models) {
		super(parent);

		// Baked from the chest layer, which matches the CHEST slot prepare is given below.
		this.model = new AuraArmorModel(models.m_171103_(
				AuraArmorModel.CHEST
		));
	}

	@Override
	public void m_6494_(
			PoseStack pose,
			MultiBufferSource buffers,
			int light,
			T entity,
			float swing,
			float amount,
			float partial,
			float age,
			float yaw,
			float pitch
	) {
		// Non-players, invisible entities and players for which AuraCombatClient.visual is false
		// get nothing.
		if (!(entity instanceof Player player) || entity.m_20145_() || !AuraCombatClient.visual(player)) {
			return;
		}

		((HumanoidModel) this.m_117386_()).m_102872_(this.model);
		// The parent model's pose was copied in just above, so prepare starts from the player's
		// current limb angles.
		model.prepare(EquipmentSlot.CHEST, player, partial);
		AuraAttackEffects.hand(model, pose, buffers, player, partial, false);
		AuraActiveEffects.hands(model, pose, buffers, player, partial, false);
	}
}
