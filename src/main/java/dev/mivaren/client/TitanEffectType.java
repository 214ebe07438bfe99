/*
 * Holds two render types, built once when the class initializes, that share one set of state and
 * differ only in the output target chosen by the world flag.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

final class TitanEffectType extends RenderType {
	/**
	 * The private constructor only satisfies RenderType's constructor and is never called here;
	 * extending RenderType lets make reach the members it inherits unqualified.
	 */
	private TitanEffectType() {super("unused", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {});}
	/**
	 * WORLD passes true and HAND false to make; both are package-private, so only this package's
	 * code can draw with them.
	 */
	static final RenderType WORLD = make("titan_effect_world", true), HAND = make("titan_effect_hand", false);
	private static RenderType make(String name, boolean world) {
		// Untextured, translucent position-colour quads with no culling and no depth write. World
		// and hand variants differ only in the output target.
		return m_173215_(name, DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 4096, false, true, RenderType.CompositeState.m_110628_()
				.m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172753_))
				.m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_)
				.m_110687_(f_110115_).m_110675_(world ? f_110126_ : f_110123_).m_110691_(false));
	}
}
