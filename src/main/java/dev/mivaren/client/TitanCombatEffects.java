/*
 * Turns accepted contact packets into timed impact marks and terrain particles, and turns
 * fist-edge samples taken during model rendering into fading two-band ribbons per owner, arm and
 * view. All state sits in three static collections (trails, contacts, seen event ids), and every
 * entry point first calls check(), which empties them whenever the client level object changes.
 * accept() filters and stores packets, sample() appends trail samples and draws first-person
 * trails at once, tick() expires old state, and render() draws world trails and contacts at the
 * AFTER_PARTICLES stage. Ages are measured on the level clock from m_46467_, plus the partial tick
 * when rendering.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import dev.mivaren.backport.CollectionsCompat;
import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.mechanic.TitanCombat;
import dev.mivaren.network.TitanEffectPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Client contact presentation.  Accepted contact packets are converted into time-anchored effect state owned by
 * this class; fist trails are sampled from the rendered model.
 */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class TitanCombatEffects {
    /**
     * One trail per owner entity id, arm index and view flag, so an arm's first-person and world
     * trails keep separate histories.
     */
    private record TrailKey(int owner, int arm, boolean view) { }

    /**
     * start is the level clock at acceptance; render() ages the contact as now minus start.
     */
    private record Impact(TitanEffectPayload packet, double start) { }

    /**
     * strength and view are overwritten on every sample; seen is the last sample time, which
     * tick() uses for expiry after 2.0 and render() uses as a 0.8 cutoff.
     */
    private static final class Trail {
        final BerserkerEffectGeometry.History history = new BerserkerEffectGeometry.History();
        float strength;
        double seen;
        boolean view;
    }

    /**
     * Held as Object and compared by identity, so any change of level, including to or from null,
     * counts as a switch.
     */
    private static Object level;
    private static final Map<TrailKey, Trail> TRAILS = new HashMap<>();
    private static final List<Impact> CONTACTS = new ArrayList<>();
    /**
     * Insertion-ordered, so evicting the first element drops the oldest event id.
     */
    private static final LinkedHashSet<Long> SEEN = new LinkedHashSet<>();

    /**
     * Must run before any collection is read or written; otherwise entries from a previous level
     * would be drawn at their old coordinates in the new one.
     */
    private static void check() {
        final ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (current == level) return;
        level = current;
        TRAILS.clear();
        CONTACTS.clear();
        SEEN.clear();
    }

    /**
     * Drops the packet unless a level and player exist, the packet is valid, it names the current
     * dimension, its point is within 48 blocks of the player (squared comparison against 2304) and
     * m_46805_ holds for its block position.
     */
    public static void accept(final TitanEffectPayload p) {
        check();
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !p.valid()
                || !mc.f_91073_.m_46472_().m_135782_().equals(p.dimension())
                || mc.f_91074_.m_20238_(p.point()) > 48.0 * 48.0
                || !mc.f_91073_.m_46805_(BlockPos.m_274446_(p.point())))
            return;
        // A repeated event id is ignored, but only while it is among the last 256 ids; an older
        // duplicate would be accepted again.
        if (!SEEN.add(p.event())) return;
        while (SEEN.size() > 256) CollectionsCompat.removeFirst(SEEN);
        // The oldest contact is removed before adding, so the list never holds more than 64.
        if (CONTACTS.size() >= 64) CollectionsCompat.removeFirst(CONTACTS);
        CONTACTS.add(new Impact(p, mc.f_91073_.m_46467_()));
        // accepted has five slots, so this counting relies on kind being 0 to 4.
        if (QA) {
            accepted[p.kind()]++;
            LogUtils.getLogger().info("TITAN_EFFECT_CONTACT kind={} action={} point={} normal={} material={}",
                p.kind(), p.action(), p.point(), p.normal(), p.state());
        }
        // Surface hits spawn their debris once, on acceptance, rather than on every frame.
        if (p.kind() == 3) debris(p);
    }

    /**
     * Spawns block-textured chips from the packet's block state (3, 8 or 14 by particle setting),
     * then five tinted dust puffs unless the setting is MINIMAL; air states spawn nothing.
     */
    private static void debris(final TitanEffectPayload p) {
        final Minecraft mc = Minecraft.m_91087_();
        final BlockState state = Block.m_49803_(p.state());
        if (state.m_60795_()) return;
        // The point is pushed 0.02 back along the normal, so the position is taken behind the
        // contact surface rather than in front of it.
        final BlockPos pos = BlockPos.m_274446_(p.point().m_82546_(p.normal().m_82490_(0.02)));
        if (!mc.f_91073_.m_46805_(pos)) return;
        // side and up form two axes perpendicular to the normal, used to spread particles around
        // the contact.
        final Vec3 side = TitanEffectGeometry.perpendicular(p.normal());
        final Vec3 up = side.m_82537_(p.normal()).m_82541_();
        final ParticleStatus setting = mc.f_91066_.m_231929_().m_231551_();
        final int count = setting == ParticleStatus.MINIMAL ? 3 : setting == ParticleStatus.DECREASED ? 8 : 14;
        for (int i = 0; i < count; i++) {
            // Steps of 2.4 radians (about 137.5 degrees) keep successive chips from lining up.
            final double a = i * 2.4;
            // Seeded from event id and index, so one event always yields the same spread; u lies
            // in 0..1.
            final double u = TitanEffectGeometry.unit(p.event() * 113L + i * 97L);
            final Vec3 tangent = side.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
            // Starts 0.06 off the surface and 0.04 to 0.19 out from the centre, depending on u.
            final Vec3 point = p.point().m_82549_(p.normal().m_82490_(0.06)).m_82549_(tangent.m_82490_(0.04 + u * 0.15));
            final Vec3 speed = p.normal().m_82490_(0.065 + u * 0.07).m_82549_(tangent.m_82490_(0.035 + u * 0.055));
            final Particle particle = mc.f_91061_.m_107370_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                point.f_82479_, point.f_82480_, point.f_82481_, speed.f_82479_, speed.f_82480_, speed.f_82481_);
            if (particle != null) {
                // Smaller, short-lived chips.
                particle.m_6569_(0.6F);
                // Cycles 9, 10, … 14, then back to 9, so chips do not all end on the same tick.
                particle.m_107257_(9 + (i % 6));
                if (QA) terrainChips++;
            }
        }
        if (setting == ParticleStatus.MINIMAL) return;
        // Unpacks the block's colour; scaling by 0.8 and adding 0.1 maps each channel to 0.1..0.9,
        // e.g. 255 gives 0.9 and 0 gives 0.1.
        final int rgb = state.m_284242_(mc.f_91073_, pos).f_283871_;
        final Vector3f color = new Vector3f(((rgb >> 16) & 255) / 255.0F, ((rgb >> 8) & 255) / 255.0F, (rgb & 255) / 255.0F)
            .mul(0.8F).add(0.1F, 0.1F, 0.1F);
        for (int i = 0; i < 5; i++) {
            final Vec3 tangent = side.m_82490_(Math.cos(i * 2.4)).m_82549_(up.m_82490_(Math.sin(i * 2.4)));
            final Vec3 point = p.point().m_82549_(p.normal().m_82490_(0.09)).m_82549_(tangent.m_82490_(0.12));
            final Vec3 speed = p.normal().m_82490_(0.02).m_82549_(tangent.m_82490_(0.025));
            final Particle dust = mc.f_91061_.m_107370_(new DustParticleOptions(color, 0.65F), point.f_82479_,
                point.f_82480_, point.f_82481_, speed.f_82479_, speed.f_82480_, speed.f_82481_);
            // Gives the five puffs staggered values of 7 to 11.
            if (dust != null) dust.m_107257_(7 + i);
        }
    }

    /**
     * Runs each client tick; it does nothing when there is no level or while m_91104_ returns
     * true.
     */
    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post e) {
        check();
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        final double now = mc.f_91073_.m_46467_();
        // Impact lives never exceed 6.0, so by 8 ticks every contact is already invisible.
        CONTACTS.removeIf(p -> now - p.start > 8.0);
        // Bound state to currently active Titans, independent of frame-rate-dependent render sampling.
        TRAILS.entrySet().removeIf(entry -> now - entry.getValue().seen > 2.0
                || !ClientTitanState.isCombatReady(entry.getKey().owner));
    }

    /**
     * Called per arm during model rendering; it returns early when a screen is set in f_91080_,
     * when the level's entity for the owner's id is not this owner, or when the owner is more than
     * 32 blocks from the camera.
     */
    static void sample(final TitanPowerModel model, final PoseStack poses, final MultiBufferSource buffers,
            final LivingEntity owner, final boolean view, final int arm, final float partial) {
        check();
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91080_ != null
                || mc.f_91073_.m_6815_(owner.m_19879_()) != owner
                || owner.m_20238_(mc.f_91063_.m_109153_().m_90583_()) > 32.0 * 32.0) return;

        final TitanCombat.Action action = ClientTitanState.action(owner.m_19879_());
        final float progress = ClientTitanState.actionProgress(owner.m_19879_(), partial);
        final float strength = TitanEffectGeometry.strength(action, progress, arm, view);
        final TrailKey key = new TrailKey(owner.m_19879_(), arm, view);
        // A zero envelope deletes the trail, so the next punch starts from an empty history.
        if (strength <= 0.0F) {
            TRAILS.remove(key);
            return;
        }
        // At most 128 trails exist; existing keys still update once the cap is reached.
        if (TRAILS.size() >= 128 && !TRAILS.containsKey(key)) return;

        // World trails are stored in absolute coordinates; first-person trails stay in view space.
        final Vec3 offset = view ? Vec3.f_82478_ : mc.f_91063_.m_109153_().m_90583_();
        // Two points on the fist edge, 3.85 model units either side, become one sample's pair of
        // points.
        final Vec3 a = model.fistEdge(poses, view, arm, -3.85F).m_82549_(offset);
        final Vec3 b = model.fistEdge(poses, view, arm, 3.85F).m_82549_(offset);
        // Samples are timed by the render world's clock.
        final double now = mc.f_91073_.m_46467_() + (double) partial;
        final Trail trail = TRAILS.computeIfAbsent(key, ignored -> new Trail());
        trail.strength = strength;
        trail.seen = now;
        trail.view = view;
        // Passes the action serial along with the sample, and TRAIL_LIFE as the age limit.
        trail.history.add(ClientTitanState.actionSerial(owner.m_19879_()), now, a, b,
            TitanEffectGeometry.TRAIL_LIFE);
        // First-person trails are drawn here into the hand buffer with a zero camera, since their
        // points are already in view space; world trails wait for render().
        if (view) trail(buffers.m_6299_(TitanEffectType.HAND), trail, now, Vec3.f_82478_);
    }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        // Other stages return at once, so world effects are drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        check();
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        final double now = mc.f_91073_.m_46467_() + (double) event.getPartialTick();
        final Vec3 camera = event.getCamera().m_90583_();
        final MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        final VertexConsumer out = buffers.m_6299_(TitanEffectType.WORLD);
        for (final Map.Entry<TrailKey, Trail> entry : TRAILS.entrySet()) {
            final TrailKey k = entry.getKey();
            final Trail trail = entry.getValue();
            // A world trail is drawn only if sampled within the last 0.8 ticks, and is skipped for
            // the local player's own entity while m_92176_().m_90612_() holds.
            if (!k.view && now - trail.seen <= 0.8 && (mc.f_91074_ == null
                || mc.f_91074_.m_19879_() != k.owner || !mc.f_91066_.m_92176_().m_90612_()))
                trail(out, trail, now, camera);
        }
        for (final Impact contact : CONTACTS) impact(out, contact, (float)(now - contact.start), camera);
        // The world buffer is flushed once, after all trails and contacts have been queued.
        buffers.m_109912_(TitanEffectType.WORLD);
    }

    /**
     * Draws one ribbon segment between each pair of consecutive samples, with alpha falling as the
     * square of remaining life.
     */
    private static void trail(final VertexConsumer out, final Trail trail, final double now, final Vec3 camera) {
        final List<BerserkerEffectGeometry.Sample> samples = trail.history.samples();
        for (int i = 1; i < samples.size(); i++) {
            final BerserkerEffectGeometry.Sample a = samples.get(i - 1);
            final BerserkerEffectGeometry.Sample b = samples.get(i);
            // Skips segments whose tips moved less than 0.002 (squared distance under 4e-6).
            if (a.tip().m_82557_(b.tip()) < 4.0e-6) continue;
            final double age = (now - a.time()) / TitanEffectGeometry.TRAIL_LIFE;
            if (age < 0.0 || age >= 1.0) continue;
            // Example: a world trail at strength 1 with age 0.5 gives 66 × 0.25 = 16.5, truncated
            // to 16; results below 2 are skipped.
            final int alpha = (int)((trail.view ? 42 : 66) * trail.strength * (1.0 - age) * (1.0 - age));
            if (alpha < 2) continue;
            // Two thin bands: one at the base edge and one near the tip.
            for (final double t : new double[] { 0.0, 0.82 }) {
                final Vec3 a0 = a.base().m_165921_(a.tip(), t).m_82546_(camera);
                final Vec3 a1 = a.base().m_165921_(a.tip(), t + 0.18).m_82546_(camera);
                final Vec3 b0 = b.base().m_165921_(b.tip(), t).m_82546_(camera);
                final Vec3 b1 = b.base().m_165921_(b.tip(), t + 0.18).m_82546_(camera);
                quad(out, a0, a1, b1, b0, 0xC4CCD0, alpha);
                if (QA) {
                    if (trail.view) viewQuads++;
                    else worldQuads++;
                }
            }
        }
    }

    /**
     * Lifetime depends on kind: 2.5 for deny, 4.5 for absorb, 6.0 for strong others, otherwise
     * 4.5. Fade is one minus a smoothstep of age over life; for example, absorb at age 2.25 has
     * fade 0.5 and alpha 87.
     */
    private static void impact(final VertexConsumer out, final Impact contact, final float age, final Vec3 camera) {
        final TitanEffectPayload p = contact.packet;
        final boolean absorb = p.kind() == 1;
        final boolean deny = p.kind() == 2;
        final boolean surface = p.kind() == 3;
        final boolean powerful = p.strong();
        final float life = deny ? 2.5F : absorb ? 4.5F : powerful ? 6.0F : 4.5F;
        if (age < 0.0F || age >= life) return;
        final float fade = 1.0F - TitanEffectGeometry.smooth(age / life);
        final Vec3 dir = p.direction();
        final Vec3 side = TitanEffectGeometry.perpendicular(dir);
        final Vec3 up = side.m_82537_(dir).m_82541_();
        // Lifted 0.06 off the surface and made camera-relative, like every vertex passed to
        // quad().
        final Vec3 point = p.point().m_82549_(p.normal().m_82490_(0.06)).m_82546_(camera);
        final int color = absorb ? 0xCDB579 : deny ? 0x8C9294 : 0xD3D9D8;
        final int alpha = (int)((deny ? 58 : absorb ? 175 : 130) * fade);

        // Two crossed diamonds briefly mark the contact point; surface hits skip them.
        if (age < 1.7F && !surface) {
            final double size = (powerful ? 0.28 : 0.17) * (deny ? 0.5 : 1.0);
            diamond(out, point, side.m_82490_(size), up.m_82490_(0.035), color, alpha);
            diamond(out, point, up.m_82490_(size * 0.75), side.m_82490_(0.026), color, alpha);
        }

        final int count = deny ? 2 : absorb ? 5 : surface ? 5 : powerful ? 9 : 5;
        for (int i = 0; i < count; i++) {
            final double u = TitanEffectGeometry.unit(p.event() * 97L + i * 173L);
            final double a = i * 2.4;
            final Vec3 radial = side.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
            // By default the streaks fan along the hit direction; absorb and surface hits instead
            // rise along the normal, and deny slows them to 0.3.
            Vec3 velocity = TitanEffectGeometry.pressure(dir, i, count);
            if (absorb || surface) velocity = p.normal().m_82490_(0.04 + u * 0.04)
                .m_82549_(radial.m_82490_(0.035));
            if (deny) velocity = velocity.m_82490_(0.3);
            Vec3 at = point.m_82549_(radial.m_82490_((powerful ? 0.22 : 0.12) * (deny ? 0.4 : 1.0)))
                .m_82549_(velocity.m_82490_(age));
            // Absorb and surface streaks sink by 0.002 × age², e.g. 0.032 at age 4.
            if (absorb || surface) at = at.m_82520_(0.0, -0.002 * age * age, 0.0);
            final Vec3 along = velocity.m_82541_().m_82490_((powerful ? 0.13 : 0.075) * fade);
            // Crossing the streak with the direction to the camera gives a width that faces the
            // viewer; when the two are parallel the cross product vanishes, so side is used
            // instead.
            final Vec3 view = camera.m_82546_(p.point()).m_82541_();
            Vec3 width = along.m_82537_(view).m_82541_().m_82490_(0.014 * fade);
            if (width.m_82556_() < 1.0e-8) width = side.m_82490_(0.014 * fade);
            // Per-streak alpha varies from 60% to 100% of the contact alpha.
            diamond(out, at, along, width, color, (int)(alpha * (0.6 + u * 0.4)));
        }
    }

    /**
     * Corners p+a, p+b, p−a, p−b; a sets the long axis and b the thin one.
     */
    private static void diamond(final VertexConsumer v, final Vec3 p, final Vec3 a, final Vec3 b,
            final int color, final int alpha) {
        quad(v, p.m_82549_(a), p.m_82549_(b), p.m_82546_(a), p.m_82546_(b), color, alpha);
    }

    private static void quad(final VertexConsumer v, final Vec3 a, final Vec3 b, final Vec3 c,
            final Vec3 d, final int rgb, final int alpha) {
        // Alpha is clamped to 0..255 before it is written.
        for (final Vec3 p : new Vec3[] { a, b, c, d })
            v.m_5483_((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, MathCompat.clamp(alpha, 0, 255)).m_5752_();
    }

    /**
     * These counters change only when QA is true.
     */
    private static final int[] accepted = new int[5];
    private static int viewQuads;
    private static int worldQuads;
    private static int terrainChips;
    /**
     * Read once from a system property at class initialisation.
     */
    private static final boolean QA = Boolean.getBoolean("aegis.titan.effects-preview");

    static String qa() {
        return "contacts=" + Arrays.toString(accepted) + " viewQuads=" + viewQuads
            + " worldQuads=" + worldQuads + " chips=" + terrainChips;
    }

    /**
     * Requires kinds 0, 1 and 2 at least once, kind 3 at least twice, and nonzero quad and chip
     * counts; kind 4 is not checked.
     */
    static boolean qaComplete() {
        return accepted[0] > 0 && accepted[1] > 0 && accepted[2] > 0 && accepted[3] >= 2
            && viewQuads > 0 && worldQuads > 0 && terrainChips > 0;
    }

    private TitanCombatEffects() { }
}
