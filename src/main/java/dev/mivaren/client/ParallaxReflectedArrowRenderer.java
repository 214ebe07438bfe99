/*
 * Draws ParallaxReflectedArrow entities with the standard arrow renderer, choosing one of the
 * three vanilla arrow textures for each arrow.
 */
package dev.mivaren.client;

import dev.mivaren.entity.ParallaxReflectedArrow;

import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class ParallaxReflectedArrowRenderer extends ArrowRenderer<ParallaxReflectedArrow> {
	private static final ResourceLocation NORMAL = new ResourceLocation("minecraft", "textures/entity/projectiles/arrow.png");
	private static final ResourceLocation TIPPED = new ResourceLocation("minecraft", "textures/entity/projectiles/tipped_arrow.png");
	private static final ResourceLocation SPECTRAL = new ResourceLocation("minecraft", "textures/entity/projectiles/spectral_arrow.png");

	public ParallaxReflectedArrowRenderer(EntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	public ResourceLocation m_5478_(ParallaxReflectedArrow arrow) {
		// Spectral is checked first, so a spectral arrow gets SPECTRAL whatever m_36889_ returns.
		// Otherwise an m_36889_ of 0 or more picks TIPPED, and a negative value picks NORMAL.
		return arrow.isSpectral() ? SPECTRAL : arrow.m_36889_() >= 0 ? TIPPED : NORMAL;
	}
}
