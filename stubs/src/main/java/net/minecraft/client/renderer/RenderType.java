// Stand-in for the host class net.minecraft.client.renderer.RenderType.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;

// A named render type; factories cache one instance per name and arguments, so equal requests compare equal.
public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    protected static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType cached(String key, Function<String, RenderType> factory) {
        return CACHE.computeIfAbsent(key, factory);
    }

    private static RenderType entity(String kind, ResourceLocation texture, boolean translucent, boolean cull,
            boolean lightmap, boolean outline) {
        // Entity types here set only texture, transparency, cull and lightmap, with no shader or
        // overlay shard, whereas the game gives each its own shader program and the overlay
        // texture.
        String name = kind + "[" + texture + (outline ? "" : ",no_outline") + "]";
        return cached(name, key -> m_173215_(key, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true,
                translucent, CompositeState.m_110628_()
                        .m_173290_(new TextureStateShard(texture, false, false))
                        .m_110685_(translucent ? f_110139_ : null)
                        .m_110661_(cull ? f_110110_ : f_110158_)
                        .m_110671_(lightmap ? f_110152_ : null)
                        .m_110691_(outline)));
    }

    public static RenderType m_110446_(ResourceLocation texture) {
        return entity("entity_solid", texture, false, true, true, true);
    }

    public static RenderType m_110431_(ResourceLocation texture) {
        return entity("armor_cutout_no_cull", texture, false, false, true, true);
    }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) { return m_110431_(texture); }

    public static RenderType m_110443_(ResourceLocation texture, boolean outline) {
        return entity("entity_cutout_no_cull", texture, false, false, true, outline);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture, boolean outline) { return m_110443_(texture, outline); }

    public static RenderType m_110458_(ResourceLocation texture) { return m_110443_(texture, true); }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return m_110458_(texture); }

    public static RenderType m_110470_(ResourceLocation texture) {
        return entity("entity_translucent_cull", texture, true, true, true, true);
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return entity("entity_translucent", texture, true, false, true, true);
    }

    public static RenderType m_110488_(ResourceLocation texture) {
        // The game draws eyes with additive blending and colour-only writes; here they get
        // translucent blending and no write mask.
        return entity("eyes", texture, true, false, false, false);
    }

    public static RenderType m_234335_(ResourceLocation texture, boolean outline) {
        return entity("entity_translucent_emissive", texture, true, false, true, outline);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture, boolean outline) { return m_234335_(texture, outline); }

    public static RenderType m_234338_(ResourceLocation texture) { return m_234335_(texture, true); }

    public static RenderType m_110451_() {
        return cached("solid", key -> m_173215_(key, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 2097152, true,
                false, CompositeState.m_110628_().m_110671_(f_110152_)
                        .m_173290_(new TextureStateShard(net.minecraft.client.renderer.texture.TextureAtlas.f_118259_, false, true))
                        .m_110691_(true)));
    }

    private static RenderType glint(String name) {
        // All three glints use the item glint texture and no depth test, blending or scrolling
        // texturing, whereas the game uses the entity glint texture for the armour and entity
        // glints and draws each glint with equal-depth testing, glint blending and time-based
        // texture offsets.
        return cached(name, key -> m_173215_(key, DefaultVertexFormat.f_85817_, VertexFormat.Mode.QUADS, 256, false, false,
                CompositeState.m_110628_().m_173290_(new TextureStateShard(new ResourceLocation("minecraft",
                        "textures/misc/enchanted_glint_item.png"), true, false)).m_110661_(f_110158_).m_110691_(false)));
    }

    public static RenderType m_110484_() { return glint("armor_entity_glint"); }

    public static RenderType m_110490_() { return glint("glint_direct"); }

    public static RenderType m_110499_() { return glint("entity_glint_direct"); }

    public static RenderType m_173239_() {
        // The end portal type has no state here, unlike the game's, which sets its own shader and
        // the end sky and portal textures.
        return cached("end_portal", key -> m_173215_(key, DefaultVertexFormat.f_85814_, VertexFormat.Mode.QUADS, 256, false,
                false, CompositeState.m_110628_().m_110691_(false)));
    }

    public static RenderType m_286086_() {
        return cached("gui_overlay", key -> m_173215_(key, DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false,
                false, CompositeState.m_110628_().m_173292_(f_285573_).m_110685_(f_110139_).m_110663_(f_110111_)
                        .m_110687_(f_110115_).m_110691_(false)));
    }

    @Override public String toString() { return f_110133_; }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.shards.values().forEach(RenderStateShard::m_110185_),
                    () -> state.shards.values().forEach(RenderStateShard::m_110188_));
            this.state = state;
        }
    }

    public static final class CompositeState {
        final Map<String, RenderStateShard> shards;
        final boolean outline;

        private CompositeState(Map<String, RenderStateShard> shards, boolean outline) {
            this.shards = shards;
            this.outline = outline;
        }

        public static CompositeStateBuilder m_110628_() { return new CompositeStateBuilder(); }

        @Override public String toString() { return shards.values() + (outline ? " outline" : ""); }

        public static final class CompositeStateBuilder {
            private final Map<String, RenderStateShard> shards = new LinkedHashMap<>();

            private CompositeStateBuilder put(String slot, RenderStateShard shard) {
                // Unset slots stay absent here, unlike the game's builder, which starts every slot
                // at a default shard such as culling on, less-or-equal depth test and
                // colour-and-depth writes.
                if (shard == null) shards.remove(slot);
                else shards.put(slot, shard);
                return this;
            }

            public CompositeStateBuilder m_173292_(ShaderStateShard shader) { return put("shader", shader); }

            public CompositeStateBuilder m_173290_(TextureStateShard texture) { return put("texture", texture); }

            public CompositeStateBuilder m_110685_(TransparencyStateShard transparency) { return put("transparency", transparency); }

            public CompositeStateBuilder m_110661_(CullStateShard cull) { return put("cull", cull); }

            public CompositeStateBuilder m_110671_(LightmapStateShard lightmap) { return put("lightmap", lightmap); }

            public CompositeStateBuilder m_110663_(DepthTestStateShard depthTest) { return put("depth_test", depthTest); }

            public CompositeStateBuilder m_110687_(WriteMaskStateShard writeMask) { return put("write_mask", writeMask); }

            public CompositeStateBuilder m_110675_(OutputStateShard output) { return put("output", output); }

            public CompositeState m_110691_(boolean outline) {
                return new CompositeState(new LinkedHashMap<>(shards), outline);
            }
        }
    }
}
