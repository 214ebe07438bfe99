/*
 * Defines four translucent render types. make gives textured world and hand variants, and core
 * gives untextured variants with another vertex format and shader. Within each pair, only one
 * shard differs between the world and hand types. make resolves its shader lazily through
 * particleShader, which calls an optional shader-pack method found by reflection and falls back to
 * the game's own shader when that is absent or fails.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import dev.mivaren.MivaRen;

import java.lang.reflect.Method;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

final class AuraEffectType extends RenderType {
	/**
	 * Resolved once when the class loads, and null when the optional class or method cannot be
	 * found.
	 */
	private static Method irisParticles = findTranslucentParticles();
	/**
	 * The subclass exists to reach RenderType's protected factory and shard constants, and the
	 * constructor only satisfies the superclass.
	 */
	private AuraEffectType() {super("unused", DefaultVertexFormat.f_85813_, VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {});}
	/**
	 * Static fields initialize in textual order, so irisParticles is already set when these types
	 * are built.
	 */
	static final RenderType WORLD = make("aura_attack_world", true), HAND = make("aura_attack_hand", false);
	static final RenderType WORLD_CORE = core("aura_attack_world_core", true), HAND_CORE = core("aura_attack_hand_core", false);
	private static RenderType make(String name, boolean world) {
		return m_173215_(name, DefaultVertexFormat.f_85813_, VertexFormat.Mode.QUADS, 4096, false, true, RenderType.CompositeState.m_110628_()
				.m_173292_(new RenderStateShard.ShaderStateShard(AuraEffectType::particleShader))
				.m_173290_(new RenderStateShard.TextureStateShard(MivaRen.id("textures/effect/aura_white.png"), false, false))
				.m_110671_(f_110152_).m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_)
				.m_110687_(f_110115_).m_110675_(world ? f_110126_ : f_110123_).m_110691_(false));
	}
	/**
	 * Unlike make, no texture shard is set, and a vertex format without UVs is used.
	 */
	private static RenderType core(String name, boolean world) {
		return m_173215_(name, DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 4096, false, true, RenderType.CompositeState.m_110628_()
				.m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172753_))
				.m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_)
				.m_110687_(f_110115_).m_110675_(world ? f_110126_ : f_110123_).m_110691_(false));
	}
	private static Method findTranslucentParticles() {
		try {
			// Passing false avoids initializing the class during lookup. Any reflective or linkage
			// error means the bridge is treated as absent.
			return Class.forName("net.irisshaders.iris.pipeline.programs.ShaderAccess", false,
					AuraEffectType.class.getClassLoader()).getMethod("getParticleTranslucentShader");
		} catch (ReflectiveOperationException | LinkageError unavailable) {return null;}
	}
	private static ShaderInstance particleShader() {
		// A value that is not a ShaderInstance falls through to the fallback, but the lookup is
		// tried again on the next call.
		if (irisParticles != null) try {
			if (irisParticles.invoke(null) instanceof ShaderInstance shader) return shader;
		} catch (ReflectiveOperationException | LinkageError failure) {irisParticles = null;
			LogUtils.getLogger().warn("Aura translucent particle bridge unavailable; using vanilla shader", failure);}
		return GameRenderer.m_172829_();
	}
}
