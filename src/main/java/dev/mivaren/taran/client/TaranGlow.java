/*
 * Render layer that redraws the Taran helmet and chest with a glow texture at full light over the
 * entity's model. Each frame it copies the parent model's pose into its own model and turns all
 * parts off. It then shows the head and body only when the matching Taran piece is worn. The grey
 * tint brightens with the deployment indicator.
 */
package dev.mivaren.taran.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.backport.client.RenderCompat;
import dev.mivaren.taran.TaranArmor;
import dev.mivaren.taran.TaranItems;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/** Emissive layer drawn at full brightness, tinted by the deployment indicator. */
public final class TaranGlow<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
	private final TaranModel model;

	public TaranGlow(RenderLayerParent<T, M> parent, EntityModelSet models) {
		super(parent);
		model = new TaranModel(models.m_171103_(TaranModel.GLOW));
	}

	@Override
	public void m_6494_(PoseStack poses, MultiBufferSource buffers, int light, T entity, float swing, float amount, float partial, float age, float yaw, float pitch) {
		if (entity.m_20145_()) return;
		TaranModel.copy((HumanoidModel<LivingEntity>) m_117386_(), model);
		model.m_8009_(false);
		model.f_102808_.f_104207_ = entity.m_6844_(EquipmentSlot.HEAD).m_150930_(TaranItems.HELMET.get());
		model.f_102810_.f_104207_ = entity.m_6844_(EquipmentSlot.CHEST).m_150930_(TaranItems.CHEST.get());
		model.pose(entity, partial);
		// Maps the indicator onto 0.55..1.0. For example, an indicator of 0.5 gives 0.775, channel
		// 197 and tint 0xffc5c5c5, while 0 gives channel 140.
		var strength = .55f + ClientState.deployment(entity.m_19879_(), partial).indicator() * .45f;
		var channel = (int) (255 * strength);
		// Packs one value into red, green and blue with opaque alpha, so the texture is only
		// dimmed, never recoloured.
		var tint = 0xff000000 | channel << 16 | channel << 8 | channel;
		// Draws with full-bright light and no overlay, matching the layer's emissive look
		// regardless of the light value passed in.
		model.m_7695_(poses, buffers.m_6299_(RenderType.m_110488_(TaranArmor.id("textures/models/armor/taran_layer_1.png"))),
				15_728_880, OverlayTexture.f_118083_, RenderCompat.red(tint), RenderCompat.green(tint), RenderCompat.blue(tint), RenderCompat.alpha(tint));
	}
}
