/*
 * Draws camera-facing glowing motes, after the particle stage, around up to 12 nearby players
 * whose Prime Idle phase exceeds 0.55. Each frame it picks the players and sets the mote count
 * from the particle setting. It then makes two passes over the players with a shared buffer
 * source, drawing glow layers first and bright cores second. PrimeIdleVisuals supplies each mote's
 * position, size, hue and alpha from the age, the mote index and the entity id. The numbers of
 * players and motes drawn are recorded for qaActors and qaMotes.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.client.RenderCompat;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Renders the floating motes around nearby players in Prime Idle. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class PrimeIdleEffects {
    /**
     * One buffer source is reused every frame. Each pass flushes its render type before the next
     * pass begins.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109898_(new BufferBuilder(65536));
    private static int lastMotes;
    private static int lastActors;

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // The counters are reset before any early return, so they report 0 when nothing is drawn.
        lastActors = 0; lastMotes = 0;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float partial = event.getPartialTick();
        Camera camera = event.getCamera();
        Vec3 eye = camera.m_90583_();
        // The 24-block radius is compared in squared form (576). The nearest players come first,
        // so the limit of 12 keeps the closest ones.
        List<AbstractClientPlayer> actors = mc.f_91073_.m_6907_().stream()
                .filter(p -> !p.m_20145_() && p.m_20238_(eye) < 24.0 * 24.0)
                .filter(p -> PrimeIdleClient.phase(p, partial) > 0.55F)
                .sorted(Comparator.comparingDouble(p -> p.m_20238_(eye))).limit(12).toList();
        if (actors.isEmpty()) return;
        lastActors = actors.size();
        ParticleStatus setting = mc.f_91066_.m_231929_().m_231551_();
        // Motes per player: 12 for MINIMAL, 28 for DECREASED, 44 for any other setting.
        int count = setting == ParticleStatus.MINIMAL ? 12 : setting == ParticleStatus.DECREASED ? 28 : 44;
        // Camera-space right and up axes, which square uses to build quads that face the camera.
        Vec3 right = new Vec3(new Vector3f(1, 0, 0).rotate(camera.m_253121_()));
        Vec3 up = new Vec3(new Vector3f(0, 1, 0).rotate(camera.m_253121_()));
        Matrix4f matrix = event.getPoseStack().m_85850_().m_252922_();
        // All glow quads are drawn in one pass and all cores in a second pass, so each render type
        // is filled and flushed once.
        for (boolean core : new boolean[] { false, true }) {
            RenderType type = core ? AuraEffectType.WORLD_CORE : AuraEffectType.WORLD;
            VertexConsumer vertices = BUFFERS.m_6299_(type);
            for (AbstractClientPlayer player : actors) {
                float w = PrimeIdleClient.phase(player, partial);
                float age = PrimeIdleClient.age(player, partial);
                // Phase 0.55 gives input 0 and phase 1.0 gives input 1, so motes fade in over the
                // upper part of the phase.
                float reveal = PrimeIdleVisuals.smooth((w - 0.55F) / 0.45F);
                // The centre sits 1.12 above the interpolated position, plus lift divided by 16,
                // and is made relative to the camera by subtracting eye.
                Vec3 center = player.m_20318_(partial).m_82520_(0, 1.12 + PrimeIdlePose.lift(w, age) / 16.0F, 0).m_82546_(eye);
                boolean local = player == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_();
                for (int i = 0; i < count; i++) {
                    PrimeIdleVisuals.Mote mote = PrimeIdleVisuals.mote(age, i, player.m_19879_());
                    Vec3 pos = center.m_82520_(mote.x(), mote.y(), mote.z());
                    // Scales alpha by distance from the camera: the input is 0 when pos.m_82553_()
                    // is 0.65 and 1 when it is 1.2.
                    float guide = PrimeIdleVisuals.smooth((float) ((pos.m_82553_() - 0.65) / 0.55));
                    float alpha = mote.alpha() * reveal * guide * (local ? 0.55F : 1.0F);
                    if (alpha < 0.01F) continue;
                    // Keeps only the fractional part of hue; for example, 1.3 gives 0.3 and -0.2
                    // gives 0.8.
                    float x = mote.hue() - (float) Math.floor(mote.hue());
                    int color = Mth.m_14169_(x, 0.72F, 1.0F);
                    double size = mote.size();
                    if (core) {
                        // Core quads use 0.64 of the mote size and the colour blended 30 percent
                        // toward white. lastMotes is counted only here, so each drawn mote counts
                        // once.
                        square(vertices, matrix, pos, right, up, size * 0.64, AuraActiveGeometry.blend(color, 0xffffff, 0.30F), alpha * 0.95F, true);
                        lastMotes++;
                    } else {
                        // Three glow layers of decreasing size around each mote.
                        square(vertices, matrix, pos, right, up, size * 2.6, color, alpha * 0.07F, false);
                        square(vertices, matrix, pos, right, up, size * 1.8, color, alpha * 0.15F, false);
                        square(vertices, matrix, pos, right, up, size, color, alpha * 0.55F, false);
                    }
                }
            }
            BUFFERS.m_109912_(type);
        }
    }

    /**
     * Emits the four corners c - r - u, c + r - u, c + r + u and c - r + u, with r and u scaled by
     * s. Alpha is clamped to the 0 to 1 range and truncated to 0..255, so 0.5 gives 127.
     */
    private static void square(VertexConsumer v, Matrix4f m, Vec3 c, Vec3 r, Vec3 u, double s, int rgb, float a, boolean solid) {
        Vec3 rr = r.m_82490_(s), uu = u.m_82490_(s);
        for (Vec3 p : new Vec3[] { c.m_82546_(rr).m_82546_(uu), c.m_82549_(rr).m_82546_(uu), c.m_82549_(rr).m_82549_(uu), c.m_82546_(rr).m_82549_(uu) }) {
            RenderCompat.effectVertex(v, m, p, rgb, (int) (255 * MathCompat.clamp(a, 0, 1)), solid);
        }
    }

    /**
     * Report the counts from the most recent AFTER_PARTICLES render.
     */
    public static int qaMotes() { return lastMotes; }
    public static int qaActors() { return lastActors; }

    private PrimeIdleEffects() { }
}
