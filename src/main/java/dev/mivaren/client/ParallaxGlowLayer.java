/*
 * Render layer that draws a glowing second pass of the Parallax armor on any living entity wearing
 * at least one of the Parallax helmet, chestplate or leggings. Each call copies the parent model's
 * state into its own ParallaxArmorModel, applies the visual pose, shows only the parts for the
 * pieces worn, and draws with the GLOW render type at a fixed packed light and a fixed colour.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.client.RenderCompat;
import dev.mivaren.registry.ModItems;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class ParallaxGlowLayer<
				T extends LivingEntity, M extends HumanoidModel<T>>
		extends RenderLayer<T, M> {
	/**
	 * Built once from the first armor texture and shared by every instance of this layer.
	 */
	private static final RenderType GLOW =
			RenderType.m_110488_(
					MivaRen.id("textures/models/armor/parallax_layer_1.png"));
	private final ParallaxArmorModel glowModel;

	public ParallaxGlowLayer(
			RenderLayerParent<T, M> parent, EntityModelSet modelSet) {
		super(parent);
		// One model is baked per layer and reused for every entity, so each render call resets its
		// state through the copy, pose and visibility steps.
		this.glowModel =
				new ParallaxArmorModel(modelSet.m_171103_(ParallaxArmorModel.GLOW_LAYER));
	}

	@Override
	public void m_6494_(
			PoseStack poses,
			MultiBufferSource buffers,
			int packedLight,
			T entity,
			float limbSwing,
			float limbSwingAmount,
			float partialTick,
			float ageInTicks,
			float netHeadYaw,
			float headPitch) {
		boolean helmet =
				entity.m_6844_(EquipmentSlot.HEAD)
						.m_150930_(ModItems.PARALLAX_HELMET.get());
		boolean chest =
				entity.m_6844_(EquipmentSlot.CHEST)
						.m_150930_(ModItems.PARALLAX_CHESTPLATE.get());
		boolean leggings =
				entity.m_6844_(EquipmentSlot.LEGS)
						.m_150930_(ModItems.PARALLAX_LEGGINGS.get());
		// && binds tighter than ||, so the method returns when no piece is worn, or whenever
		// m_20145_ is true regardless of armor.
		if (!helmet && !chest && !leggings || entity.m_20145_())
			return;

		// The raw type lets m_102872_ take glowModel despite the generic parameters.
		HumanoidModel rawParent = m_117386_();
		// Copying runs before applyVisualPose and setGlowVisible, so whatever those two calls set
		// is what gets drawn.
		rawParent.m_102872_(glowModel);
		glowModel.applyVisualPose(entity, partialTick);
		glowModel.setGlowVisible(helmet, chest, leggings);
		// All four channel helpers read the same packed colour constant, so one value supplies
		// red, green, blue and alpha.
		glowModel.m_7695_(
				poses,
				buffers.m_6299_(GLOW),
				15728880,
				OverlayTexture.f_118083_,
				RenderCompat.red(-657158),
				RenderCompat.green(-657158),
				RenderCompat.blue(-657158),
				RenderCompat.alpha(-657158));
	}
}
