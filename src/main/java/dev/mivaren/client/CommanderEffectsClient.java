/*
 * Receives commander effect cues from the network, filters them, plays their particles and sounds
 * at once, then keeps them for a few ticks so the render passes can draw dismissal ghosts and shot
 * tracers. accept filters by dimension, distance, loaded area, age and repeated id, stores the cue
 * with its local receipt time, then calls particles and sound. tick ages out cues after 14 ticks
 * and intro sounds after 24. render draws kind 1 cues as a fading rifleman model after entities,
 * and kind 2 cues as ribbons and diamonds after particles. All state is static and shared; accept,
 * tick and render call check first, which wipes it whenever the client level object changes.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import dev.mivaren.backport.CollectionsCompat;
import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.commander.CommanderFigureData;
import dev.mivaren.commander.CommanderMotion;
import dev.mivaren.network.CommanderEffectPayload;
import dev.mivaren.registry.ModSounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class CommanderEffectsClient {

    /**
     * Pairs a payload with the level time it was accepted; render ages effects from this local
     * time, not from the payload's own time.
     */
    private record Cue(CommanderEffectPayload payload, long received) {
    }

    /**
     * Held for render, pruned by tick after 14 ticks, and capped at 96 by accept, which drops the
     * oldest first.
     */
    private static final List<Cue> CUES = new ArrayList<Cue>();
    /**
     * Insertion-ordered ids used to drop repeated cues; capped at 512 with the oldest evicted, so
     * an id can pass again once 512 newer ids have arrived.
     */
    private static final LinkedHashSet<Long> SEEN = new LinkedHashSet<Long>();

    private record Intro(SoundInstance sound, long time) {
    }

    /**
     * Appear sound per rifle, kept so that a later dismissal for the same rifle can stop it early.
     */
    private static final Map<Integer, Intro> INTROS = new HashMap<Integer, Intro>();
    /**
     * Compared only by identity in check, to detect a change of client level.
     */
    private static Object level;
    /**
     * Created on the first after-entities render that has cues, then reused for every ghost.
     */
    private static CommanderRiflemanModel ghost;
    /**
     * When the system property is set, each accepted cue is logged.
     */
    private static final boolean QA = Boolean.getBoolean("aegis.commander.effects-capture");
    /**
     * Per-kind counters, indexed directly by payload kind, so a kind outside 0 to 3 would throw
     * here.
     */
    private static final int[] ACCEPTED = new int[4];

    private CommanderEffectsClient() {
    }

    /**
     * A new level object, or null after leaving a world, stops every stored intro sound and clears
     * cues, seen ids and counters, so nothing from the previous level is drawn or counted.
     */
    private static void check() {
        ClientLevel next = Minecraft.m_91087_().f_91073_;
        if (level == next) {
            return;
        }
        INTROS.values().forEach(intro -> Minecraft.m_91087_().m_91106_().m_120399_(intro.sound));
        INTROS.clear();
        level = next;
        CUES.clear();
        SEEN.clear();
        Arrays.fill(ACCEPTED, 0);
    }

    public static void accept(CommanderEffectPayload payload) {
        check();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !payload.valid()) {
            return;
        }
        if (!mc.f_91073_.m_46472_().m_135782_().equals(payload.dimension())) {
            return;
        }
        // Only cues starting near the local player and in a loaded area are shown.
        if (mc.f_91074_.m_20238_(payload.start()) > 52.0D * 52.0D
                || !mc.f_91073_.m_46805_(BlockPos.m_274446_(payload.start()))) {
            return;
        }
        // Accepts cues from 20 ticks ahead to 12 ticks behind local time; stamped 1000 and
        // received at 1013 gives age 13 and is dropped. SEEN.add comes last, so a cue rejected for
        // age does not mark its id as seen.
        long age = mc.f_91073_.m_46467_() - payload.time();
        if (age > 12L || age < -20L || !SEEN.add(payload.id())) {
            return;
        }
        while (SEEN.size() > 512) {
            CollectionsCompat.removeFirst(SEEN);
        }
        if (CUES.size() >= 96) {
            CollectionsCompat.removeFirst(CUES);
        }
        // Stores the local receipt time rather than payload.time, so render fades start when the
        // cue arrives.
        CUES.add(new Cue(payload, mc.f_91073_.m_46467_()));
        ACCEPTED[payload.kind()]++;
        if (QA) {
            LogUtils.getLogger().info(
                    "COMMANDER_FX kind={} rifle={} from={} to={} surface={}",
                    payload.kind(),
                    payload.rifle(),
                    payload.start(),
                    payload.end(),
                    payload.surface());
        }
        particles(payload);
        sound(payload);
    }

    /**
     * Does not call check, so after a level change it returns the old counts until accept, tick or
     * render runs.
     */
    public static int accepted(int kind) {
        return ACCEPTED[kind];
    }

    public static int pending() {
        return CUES.size();
    }

    /**
     * A dismissal first stops that rifle's stored appear sound. Appear and dismiss play nothing
     * when grouped; fire and bolt play quieter when grouped.
     */
    private static void sound(CommanderEffectPayload p) {
        Minecraft mc = Minecraft.m_91087_();
        if (p.kind() == 1) {
            Intro intro = INTROS.remove(p.rifle());
            if (intro != null) {
                mc.m_91106_().m_120399_(intro.sound);
            }
        }
        SoundEvent event;
        float gain;
        switch (p.kind()) {
            case 0 -> {
                if (p.grouped()) return;
                event = ModSounds.COMMANDER_APPEAR.get();
                gain = 0.65F;
            }
            case 1 -> {
                if (p.grouped()) return;
                event = ModSounds.COMMANDER_DISMISS.get();
                gain = 0.48F;
            }
            case 2 -> {
                event = ModSounds.COMMANDER_FIRE.get();
                gain = p.grouped() ? 0.48F : 0.72F;
            }
            case 3 -> {
                event = ModSounds.COMMANDER_BOLT.get();
                gain = p.grouped() ? 0.16F : 0.25F;
            }
            default -> {
                return;
            }
        }
        // Skip sounds the sound manager does not know.
        if (mc.m_91106_().m_120384_(event.m_11660_()) == null) {
            return;
        }
        // Fire pitch varies with id modulo 5: id 17 gives remainder 2 and pitch 1.00. A negative
        // id gives a negative remainder, down to 0.94.
        float pitch = p.kind() == 2 ? 0.98F + (p.id() % 5L) * 0.01F : 1F;
        Vec3 source = p.start();
        // Plays once at the cue's start point, with linear distance falloff.
        SimpleSoundInstance instance = new SimpleSoundInstance(event.m_11660_(), SoundSource.PLAYERS, gain, pitch,
                SoundInstance.m_235150_(), false, 0, SoundInstance.Attenuation.LINEAR, source.f_82479_,
                source.f_82480_, source.f_82481_, false);
        mc.m_91106_().m_120367_(instance);
        // Only appear sounds are stored. At 96 entries the first key in HashMap iteration order is
        // evicted and stopped, which need not be the oldest.
        if (p.kind() == 0) {
            if (INTROS.size() >= 96) {
                Integer first = INTROS.keySet().iterator().next();
                mc.m_91106_().m_120399_(INTROS.remove(first).sound);
            }
            INTROS.put(p.rifle(), new Intro(instance, mc.f_91073_.m_46467_()));
        }
    }

    /**
     * The Random is seeded with the cue id, so the same cue always yields the same spread. Appear
     * and dismiss both get a dust ring and a puff column; fire gets muzzle puffs and, on a solid
     * surface, block debris. Other kinds spawn nothing.
     */
    private static void particles(CommanderEffectPayload p) {
        Minecraft mc = Minecraft.m_91087_();
        // Particle counts scale with the particle setting.
        ParticleStatus status = mc.f_91066_.m_231929_().m_231551_();
        // Minimal gives 1, decreased 2, anything else 3; e.g. 3 gives 18 dust and 6 puffs for an
        // appear.
        int scale = status == ParticleStatus.MINIMAL ? 1 : status == ParticleStatus.DECREASED ? 2 : 3;
        Random random = new Random(p.id());
        if (p.kind() == 0 || p.kind() == 1) {
            for (int i = 0; i < scale * 6; i++) {
                double angle = random.nextDouble() * Math.PI * 2D;
                // Dust starts 0.18 to 0.46 from the start point, up to 1.8 high, drifting outward
                // and upward, with a lifetime of 10 to 17 ticks.
                double radius = 0.18D + random.nextDouble() * 0.28D;
                Vec3 spawn = p.start().m_82520_(Math.cos(angle) * radius, random.nextDouble() * 1.8D,
                        Math.sin(angle) * radius);
                Vec3 velocity = new Vec3(Math.cos(angle) * 0.006D, 0.012D + random.nextDouble() * 0.015D,
                        Math.sin(angle) * 0.006D);
                Particle particle = mc.f_91061_.m_107370_(
                        new DustParticleOptions(new Vector3f(0.78F, 0.65F, 0.39F), 0.55F), spawn.f_82479_,
                        spawn.f_82480_, spawn.f_82481_, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
                if (particle != null) {
                    particle.m_107257_(10 + random.nextInt(8));
                }
            }
            for (int i = 0; i < scale * 2; i++) {
                Vec3 spawn = p.start().m_82520_((random.nextDouble() - 0.5D) * 0.45D,
                        0.15D + random.nextDouble() * 1.1D, (random.nextDouble() - 0.5D) * 0.45D);
                Particle particle = mc.f_91061_.m_107370_(ParticleTypes.f_123762_, spawn.f_82479_, spawn.f_82480_,
                        spawn.f_82481_, 0D, 0.018D, 0D);
                if (particle != null) {
                    particle.m_6569_(0.7F);
                    particle.m_107257_(12 + random.nextInt(6));
                }
            }
            return;
        }
        if (p.kind() != 2) {
            return;
        }
        Vec3 direction = p.end().m_82546_(p.start()).m_82541_();
        // Muzzle puffs sit 0.06, 0.11, 0.16 along the shot for scale 3, drifting forward and
        // slightly up.
        for (int i = 0; i < scale; i++) {
            Vec3 spawn = p.start().m_82549_(direction.m_82490_(0.06D + i * 0.05D));
            Particle particle = mc.f_91061_.m_107370_(ParticleTypes.f_123762_, spawn.f_82479_, spawn.f_82480_,
                    spawn.f_82481_, direction.f_82479_ * 0.025D, 0.015D + direction.f_82480_ * 0.025D,
                    direction.f_82481_ * 0.025D);
            if (particle != null) {
                particle.m_6569_(0.38F);
                particle.m_107257_(8 + i * 3);
            }
        }
        // Debris needs a positive surface id whose looked-up state fails m_60795_.
        if (p.surface() <= 0 || Block.m_49803_(p.surface()).m_60795_()) {
            return;
        }
        // Pulled 0.025 back toward the shooter so debris spawns just outside the hit surface, and
        // only in a loaded area.
        Vec3 hit = p.end().m_82546_(direction.m_82490_(0.025D));
        if (!mc.f_91073_.m_46805_(BlockPos.m_274446_(hit))) {
            return;
        }
        // Debris kicks back against the shot horizontally with random jitter and rises 0.025 to
        // 0.06 per tick.
        for (int i = 0; i < scale * 3; i++) {
            Particle particle = mc.f_91061_.m_107370_(
                    new BlockParticleOption(ParticleTypes.f_123794_, Block.m_49803_(p.surface())), hit.f_82479_,
                    hit.f_82480_, hit.f_82481_,
                    -direction.f_82479_ * 0.04D + (random.nextDouble() - 0.5D) * 0.06D,
                    0.025D + random.nextDouble() * 0.035D,
                    -direction.f_82481_ * 0.04D + (random.nextDouble() - 0.5D) * 0.06D);
            if (particle != null) {
                particle.m_6569_(0.42F);
                particle.m_107257_(6 + random.nextInt(6));
            }
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        check();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // While this returns, cues and intros do not age out, so they remain when ticking resumes.
        if (mc.m_91104_()) {
            return;
        }
        // Fourteen ticks outlasts the longest draw window, the 10-tick ghost.
        CUES.removeIf(cue -> mc.f_91073_.m_46467_() - cue.received > 14L);
        INTROS.values().removeIf(intro -> mc.f_91073_.m_46467_() - intro.time > 24L);
    }

    /**
     * time includes the partial tick so fades and tracer movement are smooth between ticks.
     * Positions are made camera-relative before drawing.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                && event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        check();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || CUES.isEmpty()) {
            return;
        }
        float partial = event.getPartialTick();
        double time = mc.f_91073_.m_46467_() + (double) partial;
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            if (ghost == null) {
                ghost = new CommanderRiflemanModel();
            }
            RenderType type = RenderType.m_110473_(CommanderEchoRenderer.TEXTURE);
            for (Cue cue : CUES) {
                CommanderEffectPayload p = cue.payload;
                float t = (float) (time - cue.received);
                // Ghosts are drawn only for dismissals, during their first 10 ticks.
                if (p.kind() != 1 || t < 0F || t >= 10F) {
                    continue;
                }
                // Alpha falls from 1 to 0 along the smoothing curve while the figure rises by up
                // to 0.025 blocks.
                float alpha = 1F - CommanderMotion.smooth(t / 10F);
                PoseStack pose = event.getPoseStack();
                pose.m_85836_();
                Vec3 position = p.start().m_82546_(camera);
                pose.m_85837_(position.f_82479_, position.f_82480_ + 0.025D * (1F - alpha), position.f_82481_);
                pose.m_252781_(Axis.f_252436_.m_252977_(180F - p.yaw()));
                float scale = CommanderFigureData.SCALE;
                // Negating x and y flips the model into world orientation, after turning it to
                // face 180 minus the cue's yaw.
                pose.m_85841_(-scale, -scale, scale);
                ghost.prepare(p.compact(), p.age(), p.fire(), p.pitch());
                int light = LevelRenderer.m_109541_(mc.f_91073_,
                        BlockPos.m_274446_(p.start().m_82520_(0D, 1.0D, 0D)));
                // Alpha goes in the top byte over white; alpha 0.5 at visibility 1 gives 127 << 24
                // | 0xFFFFFF.
                ghost.render(pose, buffers.m_6299_(type), light, OverlayTexture.f_118083_,
                        (((int) (255F * alpha * p.visibility())) << 24) | 0x00FFFFFF);
                pose.m_85849_();
            }
            // Flushes all ghosts in one batch before returning.
            buffers.m_109912_(type);
            return;
        }
        VertexConsumer core = buffers.m_6299_(AuraEffectType.WORLD_CORE);
        Matrix4f matrix = event.getPoseStack().m_85850_().m_252922_();
        for (Cue cue : CUES) {
            CommanderEffectPayload p = cue.payload;
            float t = (float) (time - cue.received);
            // Tracers last 3 ticks; vertex alpha falls linearly from 240, e.g. 120 at t 1.5.
            if (p.kind() != 2 || t < 0F || t >= 3F) {
                continue;
            }
            Vec3 start = p.start().m_82546_(camera);
            Vec3 end = p.end().m_82546_(camera);
            Vec3 direction = end.m_82546_(start).m_82541_();
            double length = start.m_82554_(end);
            int alpha = (int) (240F * (1F - t / 3F));
            // A muzzle flash diamond and short streak show for 1.35 ticks, shrinking by 1 - t/1.6:
            // size 0.075 at t 0 and 0.0375 at t 0.8.
            if (t < 1.35D && length > 0.02D) {
                Vec3 right = perpendicular(direction);
                Vec3 up = right.m_82537_(direction).m_82541_();
                double size = 0.075D * (1D - t / 1.6D);
                diamond(core, matrix, start.m_82549_(direction.m_82490_(0.025D)), right.m_82490_(size),
                        up.m_82490_(size * 0.65D), 0xFFF2CB, alpha);
                ribbon(core, matrix, start, start.m_82549_(direction.m_82490_(0.18D * (1D - t / 1.6D))), 0.035D,
                        0xFFD98D, alpha);
            }
            if (length > 0.12D) {
                // The tip crosses the whole length in 1.8 ticks, with a tail min(1.65, 30% of
                // length) behind; length 10 at t 0.9 gives tip 5, tail 3.35.
                double tip = MathCompat.clamp((double) t / 1.8D, 0D, 1D) * length;
                double tail = Math.max(0D, tip - Math.min(1.65D, length * 0.30D));
                if (tip > tail) {
                    ribbon(core, matrix, start.m_82549_(direction.m_82490_(tail)),
                            start.m_82549_(direction.m_82490_(tip)), 0.011D, 0xFFE3A6, alpha);
                }
            }
            // Three spokes at 0, 2.1 and 4.2 radians about the hit point spread outward with t, at
            // half alpha.
            if (p.surface() != 0 && t < 2F) {
                Vec3 wound = end.m_82546_(direction.m_82490_(0.025D));
                for (int i = 0; i < 3; i++) {
                    Vec3 side = perpendicular(direction).m_82524_((float) (i * 2.1));
                    ribbon(core, matrix, wound.m_82549_(side.m_82490_(t * 0.035D)),
                            wound.m_82549_(side.m_82490_(0.045D + t * 0.065D)), 0.009D, 0xE7CE91, alpha / 2);
                }
            }
        }
        buffers.m_109912_(AuraEffectType.WORLD_CORE);
    }

    /**
     * Crosses with world up; for a nearly vertical direction the cross product vanishes, so the x
     * axis is used instead.
     */
    private static Vec3 perpendicular(Vec3 direction) {
        Vec3 side = direction.m_82537_(new Vec3(0D, 1D, 0D));
        return side.m_82556_() < 1.0E-8D ? new Vec3(1D, 0D, 0D) : side.m_82541_();
    }

    /**
     * Positions are camera-relative, so crossing the axis with the midpoint gives a width offset
     * that faces the camera; seen end-on, that is zero and perpendicular takes over.
     */
    private static void ribbon(VertexConsumer consumer, Matrix4f matrix, Vec3 start, Vec3 end, double width, int rgb,
            int alpha) {
        Vec3 axis = end.m_82546_(start);
        Vec3 view = start.m_82549_(end).m_82490_(0.5D);
        Vec3 right = axis.m_82537_(view).m_82541_().m_82490_(width);
        if (right.m_82556_() < 1.0E-12D) {
            right = perpendicular(axis).m_82490_(width);
        }
        quad(consumer, matrix, start.m_82549_(right), end.m_82549_(right), end.m_82546_(right),
                start.m_82546_(right), rgb, alpha);
    }

    private static void diamond(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up, int rgb,
            int alpha) {
        // Corners go right, up, left, down, giving a flat rhombus around center.
        quad(consumer, matrix, center.m_82549_(right), center.m_82549_(up), center.m_82546_(right),
                center.m_82546_(up), rgb, alpha);
    }

    /**
     * Emits four vertices with position and color only; rgb 0xFFD98D splits into 255, 217, 141.
     */
    private static void quad(VertexConsumer consumer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb,
            int alpha) {
        for (Vec3 p : new Vec3[] {
                a, b, c, d }) {
            consumer.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                    .m_6122_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, alpha).m_5752_();
        }
    }
}
