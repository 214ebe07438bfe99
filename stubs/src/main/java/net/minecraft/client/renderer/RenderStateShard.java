// Stand-in for the host class net.minecraft.client.renderer.RenderStateShard.
package net.minecraft.client.renderer;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

// A named piece of render state; setup and clear are kept and run around a recorded draw.
public class RenderStateShard {
    protected final String f_110133_;
    private final Runnable setupState;
    private final Runnable clearState;

    protected static final TransparencyStateShard f_110136_ = new TransparencyStateShard("lightning_transparency");
    protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency");
    /**
     * Both suppliers give null here, unlike the game's, which give the position-color and
     * GUI-overlay shader programs.
     */
    protected static final ShaderStateShard f_173104_ = new ShaderStateShard("position_color_shader", () -> null);
    protected static final ShaderStateShard f_285573_ = new ShaderStateShard("gui_overlay_shader", () -> null);
    protected static final LightmapStateShard f_110152_ = new LightmapStateShard(true);
    protected static final CullStateShard f_110110_ = new CullStateShard(true);
    protected static final CullStateShard f_110158_ = new CullStateShard(false);
    protected static final DepthTestStateShard f_110111_ = new DepthTestStateShard("always");
    protected static final DepthTestStateShard f_110113_ = new DepthTestStateShard("<=");
    protected static final WriteMaskStateShard f_110114_ = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);
    protected static final OutputStateShard f_110123_ = new OutputStateShard("main_target");
    protected static final OutputStateShard f_110126_ = new OutputStateShard("particles_target");

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.f_110133_ = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void m_110185_() { setupState.run(); }

    public void m_110188_() { clearState.run(); }

    @Override public String toString() { return f_110133_; }

    public static class ShaderStateShard extends RenderStateShard {
        private final Supplier<ShaderInstance> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            this("shader", shader);
        }

        ShaderStateShard(String name, Supplier<ShaderInstance> shader) {
            // This shard's setup and clear do nothing, whereas the game's sets the active shader
            // program on setup.
            super(name, () -> { }, () -> { });
            this.shader = shader;
        }

        public ShaderInstance shader() { return shader.get(); }
    }

    public static class TextureStateShard extends RenderStateShard {
        private final ResourceLocation texture;
        private final boolean blur;
        private final boolean mipmap;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // No texture is bound on setup, and blur and mipmap only show in the name, whereas the
            // game binds the texture with those filter settings.
            super("texture", () -> { }, () -> { });
            this.texture = texture;
            this.blur = blur;
            this.mipmap = mipmap;
        }

        public ResourceLocation texture() { return texture; }

        @Override public String toString() { return f_110133_ + "[" + texture + (blur ? ",blur" : "") + (mipmap ? ",mipmap" : "") + "]"; }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) {
            // This shard and the lightmap, cull, depth-test, write-mask and output shards below
            // run no-ops, where the game switches GL state on setup and restores it on clear.
            super(name, () -> { }, () -> { });
        }
    }

    public static class LightmapStateShard extends RenderStateShard {
        public LightmapStateShard(boolean lightmap) {
            super(lightmap ? "lightmap" : "no_lightmap", () -> { }, () -> { });
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) {
            super(cull ? "cull" : "no_cull", () -> { }, () -> { });
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String function) {
            super("depth_test[" + function + "]", () -> { }, () -> { });
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean color, boolean depth) {
            super("write_mask[" + (color ? "color" : "") + (color && depth ? "," : "") + (depth ? "depth" : "") + "]", () -> { }, () -> { });
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name) {
            super(name, () -> { }, () -> { });
        }
    }
}
