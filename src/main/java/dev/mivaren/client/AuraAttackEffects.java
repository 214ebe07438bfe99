/*
 * Draws client-side aura attack effects: a gathering glint at the palm, a sweep trail from the
 * arm, and impact bursts at contact points. Server payloads arrive through accept, which queues
 * them as timed releases. Player rendering calls hand, which computes palm and sweep geometry and
 * either stores it in HANDS or, for the first-person view, may draw it at once. render captures
 * the world matrices after entities and draws every stored hand and release after particles.
 * frame, tick and check expire or reset the shared static state per frame, per tick and per level.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import dev.mivaren.backport.CollectionsCompat;
import dev.mivaren.backport.client.RenderCompat;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.RenderFrameEvent;
import dev.mivaren.network.AuraEffectPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * All state is static and shared by the event handlers and by hand; every entry point calls check
 * first, so nothing survives a change of client level.
 */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class AuraAttackEffects {
    /**
     * owner is the player's entity id; view marks a first-person capture, and frame removes those
     * entries at the start of each frame.
     */
    private record Key(int owner, boolean view) {}
    private record Edge(Vec3 inner, Vec3 outer) {}
    /**
     * point and sweep hold world positions; seen is level time plus partial tick at capture, which
     * render and tick compare against to expire the entry.
     */
    private record Hand(Vec3 point, double seen, float age, int variant, List<Edge> sweep) {}
    private record Release(AuraEffectPayload data, double time) {}
    /**
     * core picks which of the two render passes this target serves; quad drops any shape whose
     * core flag differs, so each shape lands in exactly one pass.
     */
    private record Ink(VertexConsumer vertices, Matrix4f matrix, boolean core) {}
    /**
     * Third-person entries stop growing at 128 distinct keys, though existing keys can still be
     * replaced.
     */
    private static final Map<Key, Hand> HANDS = new HashMap<>();
    private static final List<Release> RELEASES = new ArrayList<>();
    /**
     * Insertion-ordered event ids used to drop duplicate payloads; the oldest id is evicted once
     * more than 256 are held.
     */
    private static final LinkedHashSet<Long> SEEN = new LinkedHashSet<>();
    /**
     * A private buffer source; render ends each render type's batch itself after both hands and
     * releases are written.
     */
    private static final MultiBufferSource.BufferSource WORLD_BUFFERS =
        MultiBufferSource.m_109898_(new BufferBuilder(65536));
    /**
     * Compared by reference only, so any new level object, or null, triggers a full reset in
     * check.
     */
    private static Object level;
    /**
     * Captured at AFTER_ENTITIES and cleared each frame and on level change; first-person deferral
     * in hand needs both.
     */
    private static Matrix4f worldView, worldProjection;
    /**
     * Once AFTER_PARTICLES has run this frame, a deferred first-person hand would never be drawn,
     * so hand draws it directly instead.
     */
    private static boolean worldEffectsDrawn;
    /**
     * Turns on the counters, receipt logging and the geometry assertions in path.
     */
    private static final boolean QA = Boolean.getBoolean("aegis.aura.effects-qa");
    /**
     * Indexed by variant, so these counters assume variants 0 to 2.
     */
    private static final int[] received = new int[3], contacts = new int[3];
    private static final int[] handSweeps = new int[3], worldSweeps = new int[3];
    private static int misses, handQuads, worldHandQuads, releaseQuads, impactQuads, deferredHands;

    private AuraAttackEffects() {}

    /**
     * When the level differs from the stored one, every queue, the seen ids and both matrices are
     * dropped, so entity ids from an old level are never looked up again.
     */
    private static void check() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (current != level) { level = current; HANDS.clear(); RELEASES.clear(); SEEN.clear(); worldProjection = null; worldView = null; }
    }

    /**
     * Third-person entries are kept across frames and expire in tick; only first-person captures
     * are rebuilt each frame.
     */
    @SubscribeEvent public static void frame(RenderFrameEvent.Pre event) {
        worldProjection = null; worldView = null; worldEffectsDrawn = false;
        HANDS.keySet().removeIf(Key::view);
    }

    /**
     * The payload is kept only if the level and player exist, it is valid, its dimension matches,
     * its origin is within 48 blocks (squared 2304), the level's m_46805_ check passes for the end
     * position, and the owner is a Player that fails m_20145_.
     */
    public static void accept(AuraEffectPayload payload) {
        check();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !payload.valid()
                || !minecraft.f_91073_.m_46472_().m_135782_().equals(payload.dimension())
                || minecraft.f_91074_.m_20238_(payload.origin()) > 48 * 48
                || !minecraft.f_91073_.m_46805_(BlockPos.m_274446_(payload.end()))) return;
        if (!(minecraft.f_91073_.m_6815_(payload.owner()) instanceof Player player) || player.m_20145_()) return;
        // A repeated event id returns here before anything is queued or counted.
        if (!SEEN.add(payload.event())) return;
        while (SEEN.size() > 256) CollectionsCompat.removeFirst(SEEN);
        double now = minecraft.f_91073_.m_46467_();
        // Removing the oldest before adding keeps at most 64 releases.
        if (RELEASES.size() >= 64) CollectionsCompat.removeFirst(RELEASES);
        RELEASES.add(new Release(payload, now));
        if (QA) {
            received[payload.variant()]++;
            contacts[payload.variant()] += payload.contacts().size();
            if (payload.contacts().isEmpty()) misses++;
            LogUtils.getLogger().info("AURA_EFFECT_RECEIPT variant={} contacts={} end={}",
                payload.variant(), payload.contacts().size(), payload.end());
        }
    }

    /**
     * Releases older than 8 level-time units are dropped, and hands not seen for more than 2 units
     * or whose owner is no longer a Player that AuraCombatClient reports active; render is
     * stricter for hands and skips any older than 0.8.
     */
    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        check();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.m_91104_()) return;
        double now = minecraft.f_91073_.m_46467_();
        RELEASES.removeIf(r -> now - r.time > 8);
        HANDS.entrySet().removeIf(e -> now - e.getValue().seen > 2
            || !(minecraft.f_91073_.m_6815_(e.getKey().owner) instanceof Player player && AuraCombatClient.active(player)));
    }

    /**
     * Called while a player is rendered, with pose in camera-relative render space. Work is
     * skipped beyond 32 blocks of the camera (squared 1024), outside effect ages 0 to 7.4, or
     * below pose amount 0.99. First-person hands are deferred into world space when the world
     * matrices are ready and world effects are not yet drawn, otherwise drawn at once;
     * third-person hands are stored after adding the camera position.
     */
    static void hand(AuraArmorModel model, PoseStack pose, MultiBufferSource buffers, Player player, float partial, boolean view) {
        check();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.m_91288_() == null
                || player.m_20238_(minecraft.f_91063_.m_109153_().m_90583_()) > 32 * 32) return;
        float elapsed = AuraCombatClient.effectAge(player, partial);
        if (elapsed < 0 || elapsed > 7.4F) return;
        if (AuraCombatClient.pose(player, partial, view).amount() < 0.99F) return;
        int variant = AuraCombatClient.effectVariant(player);
        Vec3 local = model.palm(pose, variant == 1), camera = minecraft.f_91063_.m_109153_().m_90583_();
        List<Edge> path = path(model, pose, elapsed, variant, view);
        if (view) {
            if (!worldEffectsDrawn && worldView != null && worldProjection != null) {
                Matrix4f handView = new Matrix4f(RenderSystem.getModelViewMatrix());
                Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
                Matrix4f toWorld = new Matrix4f(worldView).invert();
                // Maps a hand-space point through the hand model-view, rescales x and y by the
                // ratio of the hand projection's m00 and m11 to the world's, then undoes the world
                // view and adds the camera. The ratio keeps the screen position: screen x scales
                // with m00·x/z, so if the hand m00 is 1.2 and the world's 1.0, x grows by 1.2 to
                // land on the same pixel under the world projection.
                Function<Vec3, Vec3> convert = p -> new Vec3(toWorld.transformPosition(handView
                    .transformPosition(p.m_252839_()).mul(projection.m00() / worldProjection.m00(),
                    projection.m11() / worldProjection.m11(), 1F))).m_82549_(camera);
                // One entry per player per frame; a later call in the same frame overwrites it.
                HANDS.put(new Key(player.m_19879_(), true), new Hand(convert.apply(local),
                    minecraft.f_91073_.m_46467_() + (double) partial, elapsed, variant,
                    path.stream().map(e -> new Edge(convert.apply(e.inner), convert.apply(e.outer))).toList()));
                if (QA) { deferredHands++; handQuads++; if (!path.isEmpty()) handSweeps[variant]++; }
                return;
            }
            // World matrices are not available yet, so draw directly in view space.
            Matrix4f inverse = new Matrix4f(RenderSystem.getModelViewMatrix()).invert();
            Vec3 side = new Vec3(inverse.transformDirection(new Vector3f(1, 0, 0), new Vector3f())).m_82541_();
            Vec3 up = new Vec3(inverse.transformDirection(new Vector3f(0, 1, 0), new Vector3f())).m_82541_();
            for (boolean core : new boolean[] {false, true}) {
                // The identity matrix is used because local and path are already in the render
                // space of these buffers.
                Ink out = new Ink(buffers.m_6299_(core ? AuraEffectType.HAND_CORE : AuraEffectType.HAND), new Matrix4f(), core);
                gather(out, local, elapsed, variant, side, up);
                // The path is already in that same space, so no camera offset is subtracted.
                sweep(out, path, elapsed, variant, Vec3.f_82478_);
            }
            if (QA) handQuads++;
            if (QA && !path.isEmpty()) handSweeps[variant]++;
        } else {
            Key key = new Key(player.m_19879_(), false);
            // Adding the camera turns the camera-relative render positions into world positions
            // that render can re-centre on a later camera.
            if (HANDS.size() < 128 || HANDS.containsKey(key)) HANDS.put(key, new Hand(local.m_82549_(camera),
                minecraft.f_91073_.m_46467_() + (double) partial, elapsed, variant,
                path.stream().map(e -> new Edge(e.inner.m_82549_(camera), e.outer.m_82549_(camera))).toList()));
        }
    }

    /**
     * Both stages run each frame: AFTER_ENTITIES stores the combined model-view and pose matrix
     * plus the projection for hand, and AFTER_PARTICLES draws everything stored.
     */
    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            check();
            worldView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(event.getPoseStack().m_85850_().m_252922_());
            worldProjection = new Matrix4f(event.getProjectionMatrix());
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Set before the null-level return, so any later first-person hand this frame draws
        // directly rather than deferring.
        worldEffectsDrawn = true;
        check();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        // Adding the partial tick matches the seen values stored by hand, which add the partial
        // tick too.
        double now = minecraft.f_91073_.m_46467_() + (double) event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_(); MultiBufferSource.BufferSource buffers = WORLD_BUFFERS;
        // The camera rotation applied to unit x and y gives screen-right and screen-up in world
        // space for the billboarded shapes.
        Vec3 screenRight = new Vec3(event.getCamera().m_253121_().transform(new Vector3f(1, 0, 0)));
        Vec3 screenUp = new Vec3(event.getCamera().m_253121_().transform(new Vector3f(0, 1, 0)));
        for (boolean core : new boolean[] {false, true}) {
            RenderType type = core ? AuraEffectType.WORLD_CORE : AuraEffectType.WORLD;
            Ink out = new Ink(buffers.m_6299_(type), event.getPoseStack().m_85850_().m_252922_(), core);
            for (var entry : HANDS.entrySet()) {
                Key key = entry.getKey(); Hand h = entry.getValue();
                // first is true only for the camera entity while the options camera-type check
                // m_90612_ holds; view entries draw only when first is true and third-person
                // entries only when it is false, so one player's hand is never drawn twice.
                boolean first = minecraft.m_91288_() != null && key.owner == minecraft.m_91288_().m_19879_()
                    && minecraft.f_91066_.m_92176_().m_90612_();
                if (now - h.seen > 0.8 || key.view != first) continue;
                gather(out, h.point.m_82546_(camera), h.age, h.variant, screenRight, screenUp);
                if (QA && !core && !key.view) worldHandQuads++;
                sweep(out, h.sweep, h.age, h.variant, camera);
                if (QA && !core && !key.view && !h.sweep.isEmpty()) worldSweeps[h.variant]++;
            }
            for (Release r : RELEASES) {
                float age = (float) (now - r.time); if (age < 0 || age >= 8.0F) continue;
                // A release with no contacts draws nothing here.
                for (AuraEffectPayload.Contact c : r.data.contacts()) impact(out, r, c, age, camera, screenRight, screenUp);
            }
            // Ending the batch inside the loop flushes the normal pass before the core pass starts
            // writing.
            buffers.m_109912_(type);
        }
    }

    /**
     * Three diamonds sit 120 degrees apart on a 0.09 ring, turned by 0.3 radians per variant. At
     * strength 1 each is 0.045 long radially, 0.015 wide, with alpha 210; at strength 0.5 they
     * halve and alpha becomes 105.
     */
    private static void gather(Ink out, Vec3 point, float age, int variant, Vec3 right, Vec3 up) {
        float strength = AuraEffectGeometry.gather(age); if (strength <= 0.001) return;
        for (int i = 0; i < 3; i++) {
            double angle = Math.PI * 2 * i / 3 + variant * 0.3, radius = 0.09;
            Vec3 radial = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            Vec3 tangent = right.m_82490_(-Math.sin(angle)).m_82549_(up.m_82490_(Math.cos(angle)));
            diamond(out, point.m_82549_(radial.m_82490_(radius)), radial.m_82490_(0.045 * strength), tangent.m_82490_(0.015 * strength),
                AuraEffectGeometry.accent(variant, i), (int) (210 * strength));
        }
    }

    /**
     * Variant 1 animates the left arm and every other variant the right arm.
     */
    private static AuraMotion.Arm arm(float age, int variant, boolean first) {
        AuraMotion.Pose pose = AuraMotion.sample(30, age, variant, 1, 0, 0, 0, 0, first);
        return variant == 1 ? pose.left() : pose.right();
    }

    /**
     * Yields 33 edges, one for each u step of 1/32, or an empty list when swing strength is at
     * most 0.001. Variant 0 builds a crescent fixed at the palm; other variants trail the palm
     * through sampled past poses, pushed out from the shoulder.
     */
    private static List<Edge> path(AuraArmorModel model, PoseStack pose, float age, int variant, boolean first) {
        float strength = AuraEffectGeometry.swing(age);
        if (strength <= 0.001F) return List.of();
        AuraMotion.Arm current = arm(age, variant, first);
        ModelPart root = variant == 1 ? model.f_102812_ : model.f_102811_;
        // The arm pivot is divided by 16 to change model units into blocks, then placed by the
        // pose matrix.
        Vec3 shoulder = new Vec3(pose.m_85850_().m_252922_().transformPosition(root.f_104200_ / 16, root.f_104201_ / 16, root.f_104202_ / 16, new Vector3f()));
        ArrayList<Edge> result = new ArrayList<>(33);
        if (variant == 0) {
            // A crescent that opens out from the palm.
            Matrix4f matrix = model.effectPalm(pose, false, current, arm(Math.min(age, 5.2F), 0, first));
            Vec3 palm = new Vec3(matrix.transformPosition(0.0F, 0.0625F,
                -0.1625F, new Vector3f()));
            Vec3 side = new Vec3(pose.m_85850_().m_252922_().transformDirection(new Vector3f(1, 0, 0), new Vector3f())).m_82541_();
            Vec3 up = new Vec3(pose.m_85850_().m_252922_().transformDirection(new Vector3f(0, -1, 0), new Vector3f())).m_82541_();
            Vec3 forward = new Vec3(pose.m_85850_().m_252922_().transformDirection(new Vector3f(0, 0, -1), new Vector3f())).m_82541_();
            // The smooth input is 0 at age 2.6 and 1 at age 4.0.
            float opening = AuraEffectGeometry.smooth((age - 2.6F) / 1.4F);
            // Crescent front, pushed slightly forward of the palm.
            double radius = (first ? 0.44
                : 0.65) * (0.65 + 0.35 * opening);
            for (int i = 0; i <= 32; i++) {
                float u = i / 32F;
                // The arc spans −1.25 to +1.25 radians from up toward side, scaled by opening; at
                // opening 0 every sample collapses onto one point.
                double angle = -1.25 + 2.5 * u * opening;
                Vec3 radial = side.m_82490_(Math.sin(angle)).m_82549_(up.m_82490_(Math.cos(angle)));
                // The arc centre is 0.08 ahead of the palm and lowered by 0.36 of the radius.
                Vec3 edge = palm.m_82549_(forward.m_82490_(0.08)).m_82546_(up.m_82490_(radius * 0.36)).m_82549_(radial.m_82490_(radius));
                double width = (first ? 0.18
                    : 0.29)
                    * AuraEffectGeometry.taper(u) * Math.sqrt(strength);
                // Each edge runs from the arc point inward along its radial by width, so the trail
                // thickens toward the centre.
                result.add(new Edge(edge.m_82546_(radial.m_82490_(width)), edge));
            }
        } else {
            for (int i = 0; i <= 32; i++) {
                // Each u gets its own sample age, so consecutive edges follow the palm along its
                // motion.
                float u = i / 32F, t = AuraEffectGeometry.sampleAge(age, u);
                Matrix4f matrix = model.effectPalm(pose, variant == 1, current,
                    arm(t, variant, first));
                Vec3 palm = new Vec3(matrix.transformPosition(0.0F,
                    0.0625F, -0.1625F, new Vector3f()));
                // Direction from the shoulder out through the palm.
                Vec3 radial = palm.m_82546_(shoulder).m_82541_();
                // Variant 1 is 15% wider; taper and the square root of strength shrink the ends
                // and the fade.
                double width = (first ? 0.29 : 0.47)
                    * (variant == 1 ? 1.15 : 1)
                    * AuraEffectGeometry.taper(u) * Math.sqrt(strength);
                // The inner point lands 0.12·strength·taper beyond the palm and the outer point
                // width further out, leaving a small gap from the hand.
                Vec3 outer = palm.m_82549_(radial.m_82490_(width + 0.12 * strength
                    * AuraEffectGeometry.taper(u)));
                result.add(new Edge(outer.m_82546_(radial.m_82490_(width)), outer));
            }
        }
        // The palm built from the current arm must match model.palm within squared distance 1e-8,
        // and every edge must stay within 3 blocks of the shoulder (squared 9).
        if (QA) {
            Matrix4f exact = model.effectPalm(pose, variant == 1, current, current);
            Vec3 at = new Vec3(exact.transformPosition(0, 0.0625F,
                -0.1625F, new Vector3f()));
            if (at.m_82557_(model.palm(pose, variant == 1)) > 1.0E-8) throw new AssertionError("Sweep wrist detachment");
            for (Edge e : result) if (e.inner.m_82557_(shoulder) > 9
                || e.outer.m_82557_(shoulder) > 9)
                throw new AssertionError("Sweep must stay within three blocks of the shoulder");
        }
        return result;
    }

    /**
     * Each pair of neighbouring edges forms a segment split across its width at 0, 0.6, 0.94 and
     * 1: a faint band, a strong body, a bright outer band, and a thin core strip at the outer rim.
     */
    private static void sweep(Ink out, List<Edge> path, float age, int variant, Vec3 camera) {
        if (path.size() < 2) return;
        float strength = AuraEffectGeometry.swing(age);
        if (strength <= 0.001F) return;
        float peak = AuraEffectGeometry.peak(age);
        // Variant 0 keeps a flat accent; others brighten up to 1.22 times at peak.
        float accent = variant == 0 ? 1 : 1 + 0.22F * peak;
        for (int i = 1; i < path.size(); i++) {
            Edge a = path.get(i - 1), b = path.get(i);
            Vec3 ai = a.inner.m_82546_(camera), ao = a.outer.m_82546_(camera);
            Vec3 bi = b.inner.m_82546_(camera), bo = b.outer.m_82546_(camera);
            // The segment's midpoint along the path: with 33 edges the first segment has u =
            // 0.5/32.
            float u = (i - 0.5F) / (path.size() - 1);
            int core = blend(variant == 0 ? 9590271 : variant == 1 ? 12473855 : 16736464,
                variant == 0 ? 16733900 : variant == 1 ? 5564138 : 9658623, u);
            // With body 1 and accent 1.22 this is 152; the inner band then fades from 0 to 19.
            int alpha = (int) (125.0F * AuraEffectGeometry.body(age, u) * accent);
            // One continuous alpha curve: faint inner edge, strong body, bright outer edge.
            softBand(out, ai, bi, bi.m_165921_(bo, 0.6), ai.m_165921_(ao, 0.6), core, 0, alpha / 8);
            softBand(out, ai.m_165921_(ao, 0.6), bi.m_165921_(bo, 0.6), bi.m_165921_(bo, 0.94), ai.m_165921_(ao, 0.94), core, alpha / 8, alpha);
            // Weights the outer rim from 0.28 of strength at the start toward full strength as
            // smooth(u) rises.
            float leading = strength * (0.28F + 0.72F
                * AuraEffectGeometry.smooth(u));
            int edgeAlpha = (int) (245.0F * leading);
            softBand(out, ai.m_165921_(ao, 0.94), bi.m_165921_(bo, 0.94), bo, ao, 16244735, alpha, edgeAlpha);
            // The core strip covers this fraction of the width at the outer edge: 0.023 for
            // variant 0, up to 0.042 at peak for others.
            double edge = (variant == 0 ? 0.023
                : 0.023 + 0.019 * peak) * leading;
            quad(out, ai.m_165921_(ao, 1 - edge), bi.m_165921_(bo, 1 - edge), bo, ao,
                16773887, (int) (255.0F * leading), true);
        }
        if (QA && !out.core) releaseQuads++;
    }

    /**
     * Interpolates each channel linearly and truncates, so t = 0 gives a's colour and t = 1 gives
     * b's; the top byte is dropped. Red 255 to 0 at t = 0.5 gives 127.
     */
    private static int blend(int a, int b, float t) {
        int r = (int) ((a >> 16 & 255) * (1 - t) + (b >> 16 & 255) * t);
        int g = (int) ((a >> 8 & 255) * (1 - t) + (b >> 8 & 255) * t);
        int blue = (int) ((a & 255) * (1 - t) + (b & 255) * t);
        return r << 16 | g << 8 | blue;
    }

    /**
     * Vertices a and b take innerAlpha and c and d take outerAlpha, so callers pass the inner side
     * first.
     */
    private static void softBand(Ink out, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, int innerAlpha, int outerAlpha) {
        quad(out, a, b, c, d, color, new int[] {innerAlpha, innerAlpha, outerAlpha, outerAlpha}, false);
    }

    /**
     * Draws up to three layers for one contact, each driven by its own age curve: a flash ring
     * with crossed diamonds, six rays, and six falling fragments.
     */
    private static void impact(Ink out, Release release, AuraEffectPayload.Contact contact, float age,
            Vec3 camera, Vec3 screenRight, Vec3 screenUp) {
        float flash = AuraEffectGeometry.contactFlash(age), rays = AuraEffectGeometry.contactRays(age);
        float fragments = AuraEffectGeometry.contactFragments(age);
        int variant = release.data.variant();
        // The burst sits 0.11 from the contact point toward the release origin, then is made
        // camera-relative.
        Vec3 point = contact.point().m_82549_(release.data.origin().m_82546_(contact.point()).m_82541_()
            .m_82490_(0.11)).m_82546_(camera);
        // Secondary contacts draw at 60% size.
        double scale = contact.primary() ? 1 : 0.6;
        if (flash <= 0 && rays <= 0 && fragments <= 0) return;
        // The seed mixes the event id with the contact's x + 31·z bits, so jitter stays the same
        // across frames and both passes.
        long seed = release.data.event() ^ Double.doubleToLongBits(contact.point().f_82479_ + contact.point().f_82481_ * 31);
        if (flash > 0) {
            // Camera-facing soft ring around the contact point.
            double radius = (0.12
                + 0.035 * AuraEffectGeometry.smooth(age)) * scale;
            // Twelve 30-degree wedges, each a quad with the centre repeated; alpha 150·flash at
            // the centre falls to 0 at the rim.
            for (int i = 0; i < 12; i++) {
                double a = Math.PI * i / 6, b = Math.PI * (i + 1) / 6;
                Vec3 pa = point.m_82549_(screenRight.m_82490_(Math.cos(a) * radius)).m_82549_(screenUp.m_82490_(Math.sin(a) * radius));
                Vec3 pb = point.m_82549_(screenRight.m_82490_(Math.cos(b) * radius)).m_82549_(screenUp.m_82490_(Math.sin(b) * radius));
                quad(out, point, pa, pb, point, 14521087,
                    new int[] {(int) (150 * flash), 0, 0, (int) (150 * flash)}, false);
            }
            // Two crossed bright diamonds at the center.
            coreDiamond(out, point, screenRight.m_82490_(0.085 * scale),
                screenUp.m_82490_(0.013 * scale), 16773887, (int) (255 * flash));
            coreDiamond(out, point, screenRight.m_82490_(0.012 * scale),
                screenUp.m_82490_(0.065 * scale), 16777215, (int) (255 * flash));
        }
        for (int i = 0; i < 6; i++) {
            float random = AuraEffectGeometry.unit(seed + i * 101L), other = AuraEffectGeometry.unit(seed + i * 173L + 79);
            // Rays start 60 degrees apart, each jittered by a 0.35 scale and all rotated by a
            // shared 0.7-scaled offset from the seed.
            double a = Math.PI * i / 3 + 0.35 * (random - 0.5) + AuraEffectGeometry.unit(seed + 17) * 0.7;
            // Variant 1 stretches the burst sideways by 1.2 and variant 2 upward by 1.12.
            Vec3 radial = screenRight.m_82490_(Math.cos(a) * (variant == 1 ? 1.2 : 1))
                .m_82549_(screenUp.m_82490_(Math.sin(a) * (variant == 2 ? 1.12 : 1)));
            Vec3 tangent = screenRight.m_82490_(-Math.sin(a)).m_82549_(screenUp.m_82490_(Math.cos(a)));
            int color = AuraEffectGeometry.accent(variant, i);
            if (rays > 0) {
                // For a primary contact with random 0.5 and a smooth factor of 1, the length is
                // 0.19 + 0.08 = 0.27.
                double length = ((0.19
                    + 0.16 * random)
                    * scale) * (0.7 + 0.3 * AuraEffectGeometry.smooth(age / 0.9F));
                Vec3 start = point.m_82549_(radial.m_82490_(0.035 * scale));
                Vec3 end = point.m_82549_(radial.m_82490_(length)), mid = start.m_165921_(end, 0.3);
                Vec3 width = tangent.m_82490_((0.013
                    + 0.008 * other) * scale * rays);
                // A kite from start to end through mid plus and minus width; the end vertex has
                // alpha 0, so each ray fades to its tip.
                quad(out, start, mid.m_82549_(width), end, mid.m_82546_(width), color,
                    new int[] {(int) (165 * rays), (int) (200 * rays),
                        0, (int) (200 * rays)}, false);
                // Narrow bright filament along each ray.
                Vec3 narrow = width.m_82490_(0.22);
                quad(out, start, mid.m_82549_(narrow), end, mid.m_82546_(narrow), 16773887,
                    new int[] {(int) (230 * rays), (int) (255 * rays), 0, (int) (255 * rays)}, true);
            }
            if (fragments > 0) {
                double travel = AuraEffectGeometry.contactTravel(age)
                    * (0.65
                    + 0.35 * random) * scale;
                // Fragments sink by 0.0018·age² along screen-up: at age 5 and scale 1 that is
                // 0.045.
                Vec3 at = point.m_82549_(radial.m_82490_(travel)).m_82546_(screenUp.m_82490_(0.0018 * age * age * scale));
                // Short diamond fragments that drift outward and fall.
                double length = (0.033
                    + 0.024 * other)
                    * scale * fragments;
                diamond(out, at, radial.m_82490_(length), tangent.m_82490_(0.009 * scale * fragments),
                    color, (int) (210 * fragments));
                coreDiamond(out, at, radial.m_82490_(length * 0.55),
                    tangent.m_82490_(0.003 * scale * fragments),
                    color, (int) (245 * fragments));
            }
        }
        if (QA && !out.core) impactQuads++;
    }

    /**
     * Corners go side, up, minus side, minus up, giving a rhombus drawn only in the non-core pass.
     */
    private static void diamond(Ink out, Vec3 point, Vec3 side, Vec3 up, int color, int alpha) {
        quad(out, point.m_82549_(side), point.m_82549_(up), point.m_82546_(side), point.m_82546_(up), color, alpha);
    }

    private static void coreDiamond(Ink out, Vec3 point, Vec3 side, Vec3 up, int color, int alpha) {
        quad(out, point.m_82549_(side), point.m_82549_(up), point.m_82546_(side), point.m_82546_(up), color, alpha, true);
    }

    private static void quad(Ink out, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, int alpha) {
        quad(out, a, b, c, d, color, alpha, false);
    }

    private static void quad(Ink out, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, int alpha, boolean core) {
        quad(out, a, b, c, d, color, new int[] {alpha, alpha, alpha, alpha}, core);
    }

    /**
     * Shapes for the other pass, or with every vertex alpha at or below 0, are skipped; otherwise
     * the four corners go out in order a, b, c, d with their own alphas.
     */
    private static void quad(Ink out, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, int[] alpha, boolean core) {
        if (out.core != core || alpha[0] <= 0 && alpha[1] <= 0 && alpha[2] <= 0 && alpha[3] <= 0) return;
        int i = 0;
        for (Vec3 p : new Vec3[] {a, b, c, d}) RenderCompat.effectVertex(out.vertices, out.matrix, p, color, alpha[i++], core);
    }

    /**
     * Formats every QA counter into one line; the counters only move while QA is on.
     */
    static String qa() {
        return "releases=" + Arrays.toString(received) + " contacts=" + Arrays.toString(contacts) + " misses=" + misses
            + " hands=" + handQuads + " worldHands=" + worldHandQuads + " trails=" + releaseQuads
            + " hits=" + impactQuads + " handSweeps=" + Arrays.toString(handSweeps)
            + " worldSweeps=" + Arrays.toString(worldSweeps) + " deferredHands=" + deferredHands;
    }
}
