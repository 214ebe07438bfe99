/*
 * Renders the commander echo entity with a rifleman model, posing it the same way in two places.
 * Non-compact echoes are drawn in the normal entity pass, and their alpha is below one only while
 * they spawn in. Compact echoes skip the model there. Instead, a client event handler at the
 * after-particles stage collects the visible compact echoes near the camera. It draws them all
 * with one shared static model into a private buffer and flushes that buffer once per frame. Their
 * alpha combines the 10-tick spawn fade with a fade by distance from the camera.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import dev.mivaren.MivaRen;
import dev.mivaren.commander.CommanderEchoEntity;
import dev.mivaren.commander.CommanderFigureData;
import dev.mivaren.commander.CommanderMotion;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Draws the echo; compact echoes are drawn translucent after particles and fade out near the viewer. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class CommanderEchoRenderer extends EntityRenderer<CommanderEchoEntity> {
    static final ResourceLocation TEXTURE = MivaRen.id("textures/models/armor/commander_rifleman.png");
    private final CommanderRiflemanModel model;

    public CommanderEchoRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new CommanderRiflemanModel();
        // This inherited field is overwritten on every render call: 0.3 for normal echoes and 0
        // for compact ones.
        this.f_114477_ = 0.3F;
    }

    @Override
    public ResourceLocation m_5478_(CommanderEchoEntity echo) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(CommanderEchoEntity echo, float entityYaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int packedLight) {
        // Compact echoes only get the base renderer's call here, with the field set to zero; their
        // model comes from the translucent handler.
        this.f_114477_ = echo.compactCarry() ? 0.0F : 0.3F;
        if (echo.compactCarry()) {
            // Compact echoes are drawn by the AFTER_PARTICLES pass instead.
            super.m_7392_(echo, entityYaw, partialTick, pose, buffers, packedLight);
            return;
        }
        // Every push here is matched by the pop before the base call, so the base renderer sees
        // the caller's pose.
        pose.m_85836_();
        // The model is turned by 180 minus the visual yaw, so a yaw of 90 gives a 90 degree turn.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - echo.visualYaw(partialTick)));
        float scale = CommanderFigureData.SCALE;
        // Negative x and y scale mirrors and flips the model into place at the figure's scale.
        pose.m_85841_(-scale, -scale, scale);
        model.prepare(echo.compactCarry(), echo.commandAge(partialTick), echo.fireTick(), echo.commandPitch());
        // Pivot receives the turn still pending, commandYaw minus turnFromYaw.
        model.pivot(echo.commandAge(partialTick), echo.commandYaw() - echo.turnFromYaw());
        // Fades in over the first 10 ticks after spawning.
        float spawnIn = CommanderMotion.smooth(echo.spawnAge(partialTick) / 10.0F);
        Vec3 camera = this.f_114476_.f_114358_.m_90583_();
        float alpha = spawnIn * opacity(echo.compactCarry(), camera.f_82479_ - echo.m_20185_(),
                camera.f_82480_ - echo.m_20186_(), camera.f_82481_ - echo.m_20189_());
        // Opacity returns 1 for non-compact echoes, so the first render type is chosen only while
        // spawnIn is below one.
        RenderType type = alpha < 1.0F ? RenderType.m_110473_(TEXTURE)
                : RenderType.m_110458_(TEXTURE);
        // Near-zero alpha skips drawing entirely.
        if (alpha > 0.005F) {
            model.render(pose, buffers.m_6299_(type), packedLight,
                    OverlayTexture.f_118083_, (int) (255 * alpha) << 24 | 0xFFFFFF);
        }
        pose.m_85849_();
        super.m_7392_(echo, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /** Non-compact echoes are opaque; compact ones reach half opacity and fade out as the camera gets close. */
    public static float opacity(boolean compact, double dx, double dy, double dz) {
        if (!compact) return 1.0F;
        // The vertical gap is zero while the camera is between the echo's base and 1.9 above it; a
        // camera 2.4 above gives 0.5.
        double belowOrAbove = Math.max(0.0, Math.max(-dy, dy - 1.9));
        double distance = Math.sqrt(dx * dx + dz * dz + belowOrAbove * belowOrAbove);
        // The ramp starts at a distance of 0.32 and spans 0.7 blocks, so a distance of 0.67 feeds
        // 0.5 into smooth, scaled to at most half opacity.
        return 0.5F * CommanderMotion.smooth((float) ((distance - 0.32) / 0.7));
    }

    /**
     * This buffer source is separate from the game's, so the handler can flush just its own render
     * type at the end of the pass.
     */
    private static final MultiBufferSource.BufferSource TRANSLUCENT_BUFFERS =
            MultiBufferSource.m_109898_(new BufferBuilder(262144));
    /**
     * The model is created on the first frame that has a compact echo. It is shared by all echoes,
     * so each one re-runs prepare and pivot before rendering.
     */
    private static CommanderRiflemanModel translucentModel;

    @SubscribeEvent
    public static void translucent(RenderLevelStageEvent event) {
        // Drawing only after particles lets these echoes blend over particles rather than under
        // them.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        // The search covers a 64-block box around the camera and keeps compact echoes that pass
        // two entity flag checks and the frustum test, on a bounding box widened by 0.6.
        var echoes = mc.f_91073_.m_6443_(CommanderEchoEntity.class,
                new AABB(camera, camera).m_82400_(64.0),
                echo -> echo.compactCarry() && !echo.m_213877_() && !echo.m_20145_()
                        && event.getFrustum().m_113029_(echo.m_20191_().m_82400_(0.6)));
        if (echoes.isEmpty()) return;
        if (translucentModel == null) translucentModel = new CommanderRiflemanModel();
        float partialTick = event.getPartialTick();
        RenderType type = CompactType.TYPE;
        VertexConsumer out = new ParticleVertices(TRANSLUCENT_BUFFERS.m_6299_(type));
        var pose = event.getPoseStack();
        for (CommanderEchoEntity echo : echoes) {
            // Positions are interpolated by partial tick and translated relative to the camera,
            // because the event's pose stack is camera-based.
            Vec3 position = echo.m_20318_(partialTick);
            float alpha = opacity(true, camera.f_82479_ - position.f_82479_, camera.f_82480_ - position.f_82480_,
                    camera.f_82481_ - position.f_82481_)
                    * CommanderMotion.smooth(echo.spawnAge(partialTick) / 10.0F);
            if (alpha <= 0.005F) continue;
            pose.m_85836_();
            pose.m_85837_(position.f_82479_ - camera.f_82479_, position.f_82480_ - camera.f_82480_,
                    position.f_82481_ - camera.f_82481_);
            pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - echo.visualYaw(partialTick)));
            float scale = CommanderFigureData.SCALE;
            pose.m_85841_(-scale, -scale, scale);
            translucentModel.prepare(true, echo.commandAge(partialTick), echo.fireTick(), echo.commandPitch());
            translucentModel.pivot(echo.commandAge(partialTick), echo.commandYaw() - echo.turnFromYaw());
            // Light is looked up in the world from a position derived from the echo's block
            // position, not the packed light of the entity pass.
            translucentModel.render(pose, out, LevelRenderer.m_109541_(mc.f_91073_,
                            echo.m_20183_().m_7494_()), OverlayTexture.f_118083_,
                    (int) (255 * alpha) << 24 | 0xFFFFFF);
            pose.m_85849_();
        }
        // All echoes share one batch that is drawn once after the loop.
        TRANSLUCENT_BUFFERS.m_109912_(type);
    }

    /**
     * Buffers each vertex attribute and, when the vertex ends, forwards position, texture
     * coordinates, colour and the light pair in that order. The other calls are ignored or only
     * return this.
     */
    private static final class ParticleVertices implements VertexConsumer {
        private final VertexConsumer out;
        private double x;
        private double y;
        private double z;
        private float u;
        private float v;
        private int r = 255;
        private int g = 255;
        private int b = 255;
        private int a = 255;
        private int lu;
        private int lv;
        private ParticleVertices(VertexConsumer out) { this.out = out; }
        @Override public void m_5752_() {
            this.out.m_5483_(this.x, this.y, this.z).m_7421_(this.u, this.v).m_6122_(this.r, this.g, this.b, this.a)
                    .m_7120_(this.lu, this.lv).m_5752_();
        }
        /**
         * The default colour is stored as the ordinary vertex colour.
         */
        public void m_7404_(int r, int g, int b, int a) { m_6122_(r, g, b, a); }
        public void m_141991_() {}
        @Override public VertexConsumer m_5483_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { this.r=r; this.g=g; this.b=b; this.a=a; return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { this.u=u; this.v=v; return this; }
        public VertexConsumer m_7122_(int u, int v) { return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { this.lu=u; this.lv=v; return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    }

    private static final class CompactType extends RenderType {
        /**
         * Resolved once when the class loads; shader() sets it to null after a failed call.
         */
        private static Method irisParticles = bridge();
        /**
         * This constructor lets the class extend RenderType, which gives the TYPE definition
         * access to RenderType's protected members.
         */
        private CompactType() { super("unused", DefaultVertexFormat.f_85813_,
                VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {}); }
        /**
         * The buffer size is 1 << 18, the same 262144 as TRANSLUCENT_BUFFERS. The shader is looked
         * up through shader() each time the state is set up.
         */
        private static final RenderType TYPE = m_173215_("commander_compact_translucent",
                DefaultVertexFormat.f_85813_, VertexFormat.Mode.QUADS, 1 << 18, false, true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(CompactType::shader))
                        .m_173290_(new RenderStateShard.TextureStateShard(CommanderEchoRenderer.TEXTURE, false, false))
                        .m_110671_(f_110152_).m_110685_(f_110139_).m_110661_(f_110158_)
                        .m_110663_(f_110113_).m_110687_(f_110114_).m_110675_(f_110126_)
                        .m_110691_(false));
        /**
         * Loads the class without initialising it, and returns null when Iris is absent or the
         * lookup fails in any reflective or linkage way.
         */
        private static Method bridge() {
            try {
                Class<?> shaderAccess = Class.forName("net.irisshaders.iris.pipeline.programs.ShaderAccess",
                        false, CompactType.class.getClassLoader());
                return shaderAccess.getMethod("getParticleTranslucentShader");
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return null;
            }
        }
        /** Uses Iris's translucent particle shader when present, otherwise the vanilla translucent entity shader. */
        private static ShaderInstance shader() {
            // A failed call disables the bridge for later frames. A result that is not a
            // ShaderInstance falls through to the vanilla shader for this call only.
            if (irisParticles != null) {
                try {
                    Object shader = irisParticles.invoke(null);
                    if (shader instanceof ShaderInstance s) return s;
                } catch (ReflectiveOperationException | LinkageError error) {
                    irisParticles = null;
                    LogUtils.getLogger().warn("Commander translucent shader bridge unavailable", error);
                }
            }
            return GameRenderer.m_172829_();
        }
    }
}
