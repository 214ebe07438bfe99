// Stand-in for the host class com.mojang.blaze3d.pipeline.RenderTarget.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;
import java.util.concurrent.atomic.AtomicInteger;

// A framebuffer without GL: it keeps its size, ids, filter, clear colour and whether it was destroyed.
public abstract class RenderTarget {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public int f_83915_;
    public int f_83916_;
    public final boolean useDepth;
    public int f_83920_;
    protected int colorTextureId;
    protected int depthBufferId;
    public int filterMode = 9728;
    public final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};
    public boolean destroyed;

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height) {
        this.f_83915_ = width;
        this.f_83916_ = height;
        this.f_83920_ = NEXT_ID.getAndIncrement();
        this.colorTextureId = NEXT_ID.getAndIncrement();
        this.depthBufferId = this.useDepth ? NEXT_ID.getAndIncrement() : -1;
        this.destroyed = false;
    }

    /**
     * This only sets destroyed here; the game's method also deletes the framebuffer and its
     * textures.
     */
    public void m_83930_() {
        this.destroyed = true;
    }

    public void m_83931_(float r, float g, float b, float a) {
        this.clearChannels[0] = r;
        this.clearChannels[1] = g;
        this.clearChannels[2] = b;
        this.clearChannels[3] = a;
    }

    public void m_83936_(int filterMode) {
        this.filterMode = filterMode;
    }

    // Makes this the framebuffer drawn into.
    public void m_83947_(boolean setViewport) {
        GlStateManager._glBindFramebuffer(36160, this.f_83920_);
        if (setViewport) com.mojang.blaze3d.systems.RenderSystem.viewport(0, 0, this.f_83915_, this.f_83916_);
    }

    /**
     * Empty body in this stub, while the game's clear wipes the target's colour and depth buffers.
     */
    public void m_83954_(boolean onOsx) {
    }

    public int m_83975_() {
        return this.colorTextureId;
    }

    public int m_83980_() {
        return this.depthBufferId;
    }
}
