/*
 * Defines the single render type used for the hammer trace quads. It subclasses RenderType so that
 * the static TRACE field can use the superclass's protected factory and state fields.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

final class HammerManifestationType extends RenderType {
    /**
     * Private and never called; it exists only because the subclass needs a constructor for the
     * superclass.
     */
    private HammerManifestationType() {
        super("unused", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                256, false, false, () -> {}, () -> {});
    }

    // Quad buffer for the manifestation traces, drawn without face culling.
    static final RenderType TRACE = m_173215_("hammer_manifestation",
            DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 8192, false, true,
            RenderType.CompositeState.m_110628_().m_173292_(HammerManifestationType.f_173104_)
                    .m_110685_(HammerManifestationType.f_110139_).m_110661_(HammerManifestationType.f_110110_)
                    .m_110663_(HammerManifestationType.f_110113_).m_110687_(HammerManifestationType.f_110115_)
                    .m_110675_(HammerManifestationType.f_110123_).m_110691_(false));
}
