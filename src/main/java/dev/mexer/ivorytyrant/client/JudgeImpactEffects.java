/*
 * Draws heat marks at beam contacts and short-lived pulses at impacts reported by the server, and
 * plays the hit sounds. accept validates each impact, ignores ones out of order per wearer, plays
 * a sound and stores a Pulse; render draws the caller's contacts plus those pulses as flat quads
 * on the hit surface, in a glow pass and then a core pass, using a radial texture made on first
 * use. world() resets all per-level state whenever the client's level changes, and tick expires
 * pulses after four game ticks and wearer stamps after 200.
 */
package dev.mexer.ivorytyrant.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.registry.ModSounds;
import dev.mexer.ivorytyrant.IvoryNetwork;
import dev.mexer.ivorytyrant.JudgeBeamSurface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Glowing heat marks at beam contacts, plus short impact pulses and hit sounds
 * for impacts reported by the server.
 */
public final class JudgeImpactEffects {

    /**
     * drawHeat clamps strength to 0..1.
     */
    public record Contact(Vec3 point, Vec3 normal, float strength) {}

    /**
     * serverTime is the newest impact time accepted from a wearer; received is the local game time
     * it arrived, which tick uses to expire the stamp.
     */
    private record Stamp(long serverTime, long received) {}

    /**
     * While the target still exists the pulse follows it using the stored offset; otherwise it
     * stays at the fixed impact position.
     */
    private record Pulse(IvoryNetwork.BeamImpact hit, Entity target, long started) {
        Vec3 point(float partial) {
            return target != null && !target.m_213877_()
                    ? target.m_20318_(partial).m_82549_(hit.offset()) : hit.position();
        }
    }

    private static final ResourceLocation TEXTURE = new ResourceLocation("mivaren", "dynamic/judge_contact");
    /**
     * Both render types sample the same generated texture; render fills one pass with each.
     */
    private static final RenderType GLOW = RenderType.m_234335_(TEXTURE, false);
    private static final RenderType CORE = RenderType.m_110443_(TEXTURE, false);
    /**
     * Both maps are keyed by wearer entity id, so a newer impact from the same wearer replaces its
     * pulse.
     */
    private static final Map<Integer, Pulse> PULSES = new HashMap<>();
    private static final Map<Integer, Stamp> LAST = new HashMap<>();
    private static ClientLevel knownLevel;
    private static boolean textureReady;
    /**
     * Counts impacts accepted since the last level change, including those too far away to show.
     */
    private static int receiptCount;

    private JudgeImpactEffects() {}

    /**
     * Called at the start of every public entry point, so pulses and stamps from a previous level,
     * or after the level becomes null, are never used.
     */
    private static void world() {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ != knownLevel) {
            PULSES.clear();
            LAST.clear();
            receiptCount = 0;
            knownLevel = client.f_91073_;
        }
    }

    public static boolean hasPulses() { world(); return !PULSES.isEmpty(); }
    public static int receiptCount() { world(); return receiptCount; }

    public static void tick() {
        world();
        if (knownLevel == null) return;
        long now = knownLevel.m_46467_();
        // A pulse lasts four game ticks; one with an age of 4 or more is removed.
        PULSES.values().removeIf(pulse -> now - pulse.started >= 4L);
        // After 200 ticks without an impact from a wearer the stamp is forgotten, and any server
        // time from that wearer is accepted again.
        LAST.values().removeIf(stamp -> now - stamp.received > 200);
    }

    public static void accept(IvoryNetwork.BeamImpact hit) {
        world();
        Minecraft client = Minecraft.m_91087_();
        // Rejects impacts when there is no level or player, from another dimension, with any
        // non-finite vector, with a stage outside 1..3, or with a normal whose squared length is
        // outside 0.9..1.1.
        if (client.f_91073_ == null || client.f_91074_ == null
                || !client.f_91073_.m_46472_().m_135782_().equals(hit.dimension())
                || !finite(hit.position()) || !finite(hit.offset()) || !finite(hit.normal())
                || hit.stage() < 1 || hit.stage() > 3
                || hit.normal().m_82556_() < 0.9D || hit.normal().m_82556_() > 1.1D) return;

        Stamp last = LAST.get(hit.wearerId());
        // An impact not newer than the last accepted one from that wearer, including a duplicate
        // time, is ignored.
        if (last != null && hit.time() <= last.serverTime) return;
        long now = client.f_91073_.m_46467_();
        LAST.put(hit.wearerId(), new Stamp(hit.time(), now));
        receiptCount++;
        // Impacts beyond 96 blocks (squared distance 9216) are stamped and counted but produce
        // neither pulse nor sound.
        if (client.f_91074_.m_20238_(hit.position()) > 96D * 96D) return;
        // May be null when the entity is not loaded; the Pulse then uses the fixed position.
        Entity target = client.f_91073_.m_6815_(hit.targetId());
        PULSES.put(hit.wearerId(), new Pulse(hit, target, now));
        // The wearer hears their own hit at eye level; everyone else hears it at the impact point.
        Vec3 contact = hit.wearerId() == client.f_91074_.m_19879_() ? client.f_91074_.m_146892_() : hit.position();
        // Volume rises 0.025 per stage from 0.075 and pitch falls 0.04 from 1.08, so stage 3 gives
        // volume 0.125 and pitch 1.00.
        client.f_91073_.m_7785_(contact.f_82479_, contact.f_82480_, contact.f_82481_,
                ModSounds.JUDGE_BEAM_HIT.get(), SoundSource.PLAYERS, 0.075F + 0.025F * (hit.stage() - 1),
                1.08F - 0.04F * (hit.stage() - 1), false);
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_);
    }

    public static void render(List<Contact> contacts, float partial, PoseStack pose, MultiBufferSource.BufferSource buffers) {
        world();
        // Because && binds tighter than ||, this returns when there is no level, or when both
        // contacts and pulses are empty; the texture is then not created.
        if (knownLevel == null || contacts.isEmpty() && PULSES.isEmpty()) return;
        texture();
        // The same contacts and pulses are drawn twice, glow first and then core, and each type's
        // batch is ended before the next pass.
        for (boolean solidCore : new boolean[]{false, true}) {
            RenderType type = solidCore ? CORE : GLOW;
            VertexConsumer builder = buffers.m_6299_(type);
            for (Contact contact : contacts) drawHeat(contact, 0F, false, solidCore, pose, builder);
            for (Pulse pulse : PULSES.values()) {
                // Age in ticks including the partial tick; e.g. started at 100, current time 101
                // and partial 0.5 give 1.5.
                float age = knownLevel.m_46467_() - pulse.started + partial;
                float flash = JudgeBeamSurface.pulse(age);
                if (flash <= 0F) continue;
                Vec3 point = pulse.point(partial);
                // Stage maps to strength 0, 0.5 and 1.0 for stages 1, 2 and 3.
                Contact contact = new Contact(point, pulse.hit.normal(), (pulse.hit.stage() - 1) * 0.5F);
                drawHeat(contact, flash, true, solidCore, pose, builder);
                // Only stage 3 pulses get sparks, and only in the glow pass.
                if (!solidCore && pulse.hit.stage() == 3) sparks(contact, age, flash, pose, builder);
            }
            buffers.m_109912_(type);
        }
    }

    /**
     * Uses z as the seed when the normal is mostly vertical, so the cross product never collapses
     * to near zero before it is normalised.
     */
    private static Vec3 tangent(Vec3 normal) {
        Vec3 seed = Math.abs(normal.f_82480_) > 0.9D ? new Vec3(0D, 0D, 1D) : new Vec3(0D, 1D, 0D);
        return normal.m_82537_(seed).m_82541_();
    }

    /**
     * Builds a right/up frame on the surface and lifts the centre 0.026 along the normal (0.030
     * while flashing), so the quads sit just in front of the surface.
     */
    private static void drawHeat(Contact contact, float flash, boolean impulse, boolean core,
            PoseStack pose, VertexConsumer builder) {
        Vec3 normal = contact.normal();
        Vec3 right = tangent(normal);
        Vec3 up = right.m_82537_(normal).m_82541_();
        Vec3 center = contact.point().m_82549_(normal.m_82490_(0.026D + (flash > 0F ? 0.004D : 0D)));
        float stage = Mth.m_14036_(contact.strength(), 0F, 1F);
        // Pulses scale with the square root of flash, e.g. flash 0.25 gives half size; steady
        // contacts keep full size.
        double envelope = impulse ? Math.sqrt(flash) : 1D;
        if (core) {
            // A single near-white quad slightly further out; e.g. strength 1 and no flash gives
            // radius 0.063.
            double radius = (0.040D + 0.023D * stage + 0.018D * flash) * envelope;
            quad(center.m_82549_(normal.m_82490_(0.003D)), right, up, radius, radius, pose, builder, normal,
                    255, 240, 222, 255);
            return;
        }
        // A wide red halo and then a smaller orange quad 0.001 further out; strength 0 with no
        // flash gives radii 0.120 and 0.065, with halo alpha 110.
        double radius = (0.120D + 0.075D * stage + 0.045D * flash) * envelope;
        quad(center, right, up, radius, radius, pose, builder, normal, 255, 25, 22,
                (int) (110F + 25F * stage + 55F * flash));
        radius = (0.065D + 0.035D * stage + 0.030D * flash) * envelope;
        quad(center.m_82549_(normal.m_82490_(0.001D)), right, up, radius, radius, pose, builder, normal,
                255, 90 + (int) (65F * flash), 55, 215);
    }

    /**
     * Four sparks 90 degrees apart, starting at 0.45 rad. Each moves 0.043 outward and 0.012 off
     * the surface per tick of age, and is drawn as a thin quad stretched along its direction that
     * fades with flash.
     */
    private static void sparks(Contact contact, float age, float flash, PoseStack pose, VertexConsumer builder) {
        Vec3 normal = contact.normal();
        Vec3 right = tangent(normal);
        Vec3 up = right.m_82537_(normal).m_82541_();
        for (int spark = 0; spark < 4; spark++) {
            double angle = 0.45D + spark * Math.PI * 0.5D;
            Vec3 direction = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            Vec3 point = contact.point().m_82549_(normal.m_82490_(0.035D + 0.012D * age))
                    .m_82549_(direction.m_82490_(0.080D + 0.043D * age));
            quad(point, direction, normal.m_82537_(direction), 0.022D + 0.014D * flash, 0.008D, pose,
                    builder, normal, 255, 160, 60, (int) (220F * flash));
        }
    }

    /**
     * Corners go (-,-), (+,-), (+,+), (-,+) with UVs covering the whole texture; radiusX and
     * radiusY scale the two axes separately.
     */
    private static void quad(Vec3 center, Vec3 right, Vec3 up, double radiusX, double radiusY, PoseStack pose,
            VertexConsumer builder, Vec3 normal, int red, int green, int blue, int alpha) {
        right = right.m_82490_(radiusX);
        up = up.m_82490_(radiusY);
        vertex(center.m_82546_(right).m_82546_(up), 0F, 1F, pose, builder, normal, red, green, blue, alpha);
        vertex(center.m_82549_(right).m_82546_(up), 1F, 1F, pose, builder, normal, red, green, blue, alpha);
        vertex(center.m_82549_(right).m_82549_(up), 1F, 0F, pose, builder, normal, red, green, blue, alpha);
        vertex(center.m_82546_(right).m_82549_(up), 0F, 0F, pose, builder, normal, red, green, blue, alpha);
    }

    private static void vertex(Vec3 position, float u, float v, PoseStack pose, VertexConsumer builder, Vec3 normal,
            int red, int green, int blue, int alpha) {
        // The position goes through the pose matrix and the normal through its normal matrix.
        builder.m_252986_(pose.m_85850_().m_252922_(), (float) position.f_82479_, (float) position.f_82480_,
                        (float) position.f_82481_)
                .m_6122_(red, green, blue, alpha).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(15728640)
                .m_252939_(pose.m_85850_().m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_,
                        (float) normal.f_82481_).m_5752_();
    }

    /**
     * Built once: a 16×16 white image whose alpha steps down in rings with distance from the
     * centre (7.5, 7.5), normalised so that the edge midpoints lie at r = 1. Pixel (7,7) has r ≈
     * 0.09 and alpha 255, and the corners are fully clear. textureReady is not reset by a level
     * change.
     */
    private static void texture() {
        if (textureReady) return;
        NativeImage image = new NativeImage(16, 16, true);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            double r = Math.hypot((x - 7.5D) / 7.5D, (y - 7.5D) / 7.5D);
            int alpha = r > 0.98D ? 0 : r > 0.82D ? 24 : r > 0.64D ? 65 : r > 0.44D ? 125 : r > 0.24D ? 210 : 255;
            image.m_84988_(x, y, alpha << 24 | 0x00FFFFFF);
        }
        Minecraft.m_91087_().m_91097_().m_118495_(TEXTURE, new DynamicTexture(image));
        textureReady = true;
    }
}
