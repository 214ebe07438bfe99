/*
 * Client-side rocket visuals. Incoming effect payloads are filtered by dimension, distance, loaded
 * chunk and age. They are then deduplicated by id, counted per kind and passed to RocketSounds.
 * Kinds 0 and 1 also get a particle burst and a flash, which is queued with its arrival tick,
 * pruned on client ticks and drawn as camera-facing diamonds after particles render. Every
 * particle spawn goes through one helper that enforces a per-tick budget and a range limit. The
 * static state belongs to the current level object, and most entry points call check() first so
 * that a level change wipes it.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.backport.CollectionsCompat;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.entity.RocketProjectile;
import dev.mivaren.mechanic.RocketFlight;
import dev.mivaren.network.RocketEffectPayload;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RocketEffects {
    /**
     * Pairs a payload with the level game time at which it was accepted; render derives the flash
     * age from this and the interpolated current time.
     */
    private record Flash(RocketEffectPayload payload, long received) {}
    /**
     * Ids already accepted, kept in insertion order so the oldest can be dropped once there are
     * more than 256; a repeated id is ignored.
     */
    private static final LinkedHashSet<Long> SEEN = new LinkedHashSet<>();
    private static final List<Flash> FLASHES = new ArrayList<>();
    /**
     * Last level seen by check(), compared only by identity.
     */
    private static Object level;
    /**
     * Game tick that the particle counter below belongs to; -1 forces a reset on the next spawn.
     */
    private static long budgetTick;
    private static int particles;
    /**
     * Per-kind count of accepted payloads, indexed by payload.kind(); neither check() nor logout
     * resets it.
     */
    private static final int[] ACCEPTED = new int[6];
    /**
     * Any identity change of the level, including to or from null, drops seen ids, flashes, sounds
     * and the particle budget.
     */
    private static void check() {
        ClientLevel next = Minecraft.m_91087_().f_91073_;
        if (next != level) {
            level = next;
            SEEN.clear();
            FLASHES.clear();
            RocketSounds.clear();
            particles = 0;
            budgetTick = -1;
        }
    }

    /**
     * Raw array index, so a kind outside 0 to 5 throws ArrayIndexOutOfBoundsException.
     */
    public static int accepted(int kind) {
        return ACCEPTED[kind];
    }

    public static int played(int kind) {
        return RocketSounds.PLAYED[kind];
    }
    public static void accept(RocketEffectPayload payload) {
        check();
        Minecraft mc = Minecraft.m_91087_();
        // The range test compares squared distances: a point 100 blocks away (10000) fails the
        // 65-block limit (4225) but passes the 133-block limit (17689) that kind 1 gets.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !payload.valid()
                || !mc.f_91073_.m_46472_().m_135782_().equals(payload.dimension())
                || mc.f_91074_.m_20238_(payload.point()) > (payload.kind() == 1 ? 133D * 133D : 65D * 65D)
                || !mc.f_91073_.m_46805_(BlockPos.m_274446_(payload.point()))) return;
        // Payloads more than 20 ticks off local time in either direction are dropped;
        // short-circuiting means a stale payload never takes a slot in SEEN.
        long delay = mc.f_91073_.m_46467_() - payload.time();
        if (delay > 20 || delay < -20 || !SEEN.add(payload.id())) return;
        while (SEEN.size() > 256) CollectionsCompat.removeFirst(SEEN);
        // Counting and sound happen before the kind filter, so kinds above 1 are still counted and
        // played.
        ACCEPTED[payload.kind()]++;
        RocketSounds.play(payload);

        // only launch and impact payloads get a flash and particles
        if (payload.kind() > 1) return;
        // The queue holds at most 32 flashes, dropping the oldest first.
        if (FLASHES.size() >= 32) CollectionsCompat.removeFirst(FLASHES);
        // Stores local time rather than payload time, so every flash starts at age zero when it
        // arrives.
        FLASHES.add(new Flash(payload, mc.f_91073_.m_46467_()));
        if (payload.kind() == 0) launch(payload); else blast(payload);
    }

    /**
     * Multiplier for burst sizes: minimal gives 1, decreased gives 2, and any other setting gives
     * 3. For example, the blast debris loop then runs 8, 16 or 24 times.
     */
    private static int density() {
        return switch (Minecraft.m_91087_().f_91066_.m_231929_().m_231551_()) {
            case MINIMAL -> 1; case DECREASED -> 2; default -> 3;
        };
    }
    /**
     * Range is checked before the budget reset, and the counter rises before spawning, so a spawn
     * that yields null still uses budget. A full-density blast asks for up to 70 particles, so
     * three blasts in one tick exceed the 180 cap and the last 30 are skipped.
     */
    private static void particle(ParticleOptions type, Vec3 at, Vec3 speed, float scale, int life) {
        Minecraft mc = Minecraft.m_91087_();
        long tick = mc.f_91073_ == null ? -1 : mc.f_91073_.m_46467_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91074_.m_20238_(at) > 133D * 133D) return;
        if (tick != budgetTick) { budgetTick = tick; particles = 0; }
        if (particles >= 180 || !mc.f_91073_.m_46805_(BlockPos.m_274446_(at))) return;
        particles++;
        Particle result = mc.f_91061_.m_107370_(type, at.f_82479_, at.f_82480_, at.f_82481_,
                speed.f_82479_, speed.f_82480_, speed.f_82481_);
        // Scale and lifetime are applied only when a particle was actually created.
        if (result != null) { result.m_6569_(scale); result.m_107257_(life); }
    }

    /**
     * Crosses with the X axis when the normal is nearly vertical (|y| > .85) and with Y otherwise,
     * so the cross product never approaches zero. For example, (0,1,0) × (1,0,0) gives (0,0,-1).
     */
    public static Vec3 tangent(Vec3 normal) {
        return normal.m_82537_(Math.abs(normal.f_82480_) > .85
                ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
    }
    /**
     * Returns a vector of length spread at the given angle in the plane across the normal, plus
     * outward along the normal. Angle 0 with spread .012 and outward .05 gives .012·side +
     * .05·normal.
     */
    public static Vec3 scatter(Vec3 normal, double angle, double spread, double outward) {
        Vec3 side = tangent(normal), up = normal.m_82537_(side);
        return side.m_82490_(Math.cos(angle) * spread).m_82549_(up.m_82490_(Math.sin(angle) * spread))
                .m_82549_(normal.m_82490_(outward));
    }
    /**
     * Traces block colliders, ignoring fluids. On a hit, it returns the hit point pulled back .025
     * toward the start so particles don't spawn inside the block. It falls back to the start point
     * with no level or player, or when the target chunk is unloaded.
     */
    private static Vec3 reachable(Vec3 from, Vec3 to) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return from;
        if (!mc.f_91073_.m_46805_(BlockPos.m_274446_(to))) return from;
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
        return hit.m_6662_() == HitResult.Type.MISS ? to
                : hit.m_82450_().m_82546_(to.m_82546_(from).m_82541_().m_82490_(.025));
    }

    private static void launch(RocketEffectPayload payload) {
        // Seeding with the payload id makes the same payload always produce the same spread.
        int n = density(); Random random = new Random(payload.id());
        Vec3 forward = payload.direction();
        for (int i = 0; i < n * 2; i++) {
            Vec3 velocity = scatter(forward, random.nextDouble() * Math.PI * 2,
                    .012, .04 + random.nextDouble() * .035);
            particle(ParticleTypes.f_123744_, payload.point(), velocity, .55f, 4 + i);
            particle(ParticleTypes.f_123762_, payload.point().m_82549_(forward.m_82490_(.07)),
                    velocity, .65f, 9 + i);
        }
        // keep the back-blast gases on the shooter's side of any blocking wall
        Minecraft mc = Minecraft.m_91087_();
        // If the owner isn't loaded, the trace starts at the launch point instead of 1.3 above the
        // owner's position.
        Entity owner = mc.f_91073_.m_6815_(payload.owner());
        Vec3 from = owner == null ? payload.point() : owner.m_20182_().m_82520_(0, 1.3, 0);
        // The outlet is clipped from the shooter, and the end extends 1.1 backward from it and is
        // clipped again, so back-blast particles stay on the shooter's side.
        Vec3 outlet = reachable(from, payload.back());
        Vec3 end = reachable(outlet, outlet.m_82546_(forward.m_82490_(1.1)));
        for (int i = 0; i < n * 4; i++) {
            // t places each particle along outlet→end; those farther back get more spread and
            // larger scale.
            double t = random.nextDouble();
            Vec3 at = outlet.m_165921_(end, t);
            Vec3 speed = scatter(forward.m_82490_(-1), random.nextDouble() * Math.PI * 2,
                    .015 + t * .025, .04);
            particle(i % 4 == 0 ? ParticleTypes.f_123777_ : ParticleTypes.f_123762_, at, speed,
                    .6f + (float) t * .5f, 10 + random.nextInt(12));
        }
    }

    /**
     * Uses the same id-seeded randomness as launch.
     */
    private static void blast(RocketEffectPayload payload) {
        Minecraft mc = Minecraft.m_91087_();
        Random random = new Random(payload.id()); Vec3 normal = payload.direction();
        int n = density();
        BlockState state = Block.m_49803_(payload.surface());
        // Block particles need a positive surface id whose state isn't air.
        boolean surface = payload.surface() > 0 && !state.m_60795_();
        // True for any non-empty fluid at the point, which swaps every particle type for the fluid
        // variant.
        boolean water = !mc.f_91073_.m_6425_(BlockPos.m_274446_(payload.point())).m_76178_();
        particle(water ? ParticleTypes.f_123795_ : ParticleTypes.f_123813_, payload.point(),
                Vec3.f_82478_, 1.2f, 8);
        for (int i = 0; i < n * 8; i++) {
            // On a surface, debris fans out around the normal; otherwise it spreads in a box of
            // ±.16 horizontally and 0 to .22 upward.
            Vec3 velocity = surface ? scatter(normal, random.nextDouble() * Math.PI * 2,
                    .08 + random.nextDouble() * .20, .04 + random.nextDouble() * .16)
                    : new Vec3((random.nextDouble() - .5) * .32, random.nextDouble() * .22,
                    (random.nextDouble() - .5) * .32);
            // Each particle starts 30% of its velocity away from the impact point.
            Vec3 at = payload.point().m_82549_(velocity.m_82490_(.30));
            particle(water ? ParticleTypes.f_123795_ : ParticleTypes.f_123759_, at, velocity,
                    .75f + random.nextFloat() * .6f, 10 + random.nextInt(12));
            // Block-textured debris appears only on dry surface hits and travels 1.6 times faster.
            if (surface && !water)
                particle(new BlockParticleOption(ParticleTypes.f_123794_, state), at,
                        velocity.m_82490_(1.6), .8f + random.nextFloat() * .4f,
                        16 + random.nextInt(16));
        }
        // Slower, longer-lived particles; the first n·2 also spawn a fast short one at double
        // speed when out of fluid.
        for (int i = 0; i < n * 5; i++) {
            Vec3 speed = surface ? scatter(normal, random.nextDouble() * Math.PI * 2,
                    .025 + random.nextDouble() * .08, .02 + random.nextDouble() * .05)
                    : new Vec3((random.nextDouble() - .5) * .08, .03 + random.nextDouble() * .05,
                    (random.nextDouble() - .5) * .08);
            particle(water ? ParticleTypes.f_123795_ : ParticleTypes.f_123755_, payload.point(),
                    speed, 1f + random.nextFloat() * .7f, 22 + random.nextInt(16));
            if (!water && i < n * 2)
                particle(ParticleTypes.f_123744_, payload.point(), speed.m_82490_(2),
                        .6f, 6 + random.nextInt(6));
        }
    }

    /**
     * Spawns 2 points per segment at minimal density and 5 otherwise, each 0.7 behind its spot on
     * from→to. exhaust, derived from distance travelled, scales size and lifetime, and (f_19797_ +
     * i) % 9 adds 0 to 8 ticks of lifetime variation.
     */
    public static void trail(RocketProjectile rocket, Vec3 from, Vec3 to) {
        check();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float exhaust = RocketFlight.exhaust(rocket.travelled());
        Vec3 direction = to.m_82546_(from).m_82541_();
        int steps = density() == 1 ? 2 : 5;
        for (int i = 0; i < steps; i++) {
            Vec3 at = from.m_165921_(to, i / (double) steps).m_82546_(direction.m_82490_(.7));
            particle(ParticleTypes.f_123762_, at, direction.m_82490_(-.025).m_82520_(0, .008, 0),
                    .25f + .3f * exhaust, 10 + (int) (exhaust * 6) + (rocket.f_19797_ + i) % 9);
            // The second particle is added only at the first step and only once exhaust exceeds
            // .15.
            if (i == 0 && exhaust > .15f)
                particle(ParticleTypes.f_123744_, at, direction.m_82490_(-.02), .38f * exhaust, 4);
        }
    }

    // burnout: smoke with no flame
    public static void fizzle(Vec3 at) {
        check();
        // Puffs step 2.4 radians around a circle, moving .018 outward and .015 up.
        for (int i = 0; i < density() * 2; i++)
            particle(ParticleTypes.f_123762_, at, new Vec3(Math.cos(i * 2.4) * .018, .015,
                    Math.sin(i * 2.4) * .018), .55f, 16 + i);
    }

    /**
     * Paused games skip pruning. Flashes older than 3 ticks are removed, and render already hides
     * them after 1.5 (launch) or 2.5 (impact) ticks.
     */
    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        check(); Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        FLASHES.removeIf(flash -> mc.f_91073_.m_46467_() - flash.received > 3);
        RocketSounds.tick();
    }
    /**
     * Setting level to null makes the next check() reset state once a new level appears.
     */
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        RocketSounds.clear();
        FLASHES.clear();
        SEEN.clear();
        level = null;
    }

    /**
     * Positions are made relative to the camera, and the quad plane faces the viewer.
     */
    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        check(); Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || FLASHES.isEmpty()) return;
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer out = buffers.m_6299_(AuraEffectType.WORLD_CORE);
        Matrix4f matrix = event.getPoseStack().m_85850_().m_252922_();
        double now = mc.f_91073_.m_46467_() + (double) event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        for (Flash flash : FLASHES) {
            float age = (float) (now - flash.received);
            float duration = flash.payload.kind() == 0 ? 1.5f : 2.5f;
            if (age < 0 || age >= duration) continue;
            Vec3 point = flash.payload.point().m_82546_(camera);
            Vec3 facing = point.m_82490_(-1).m_82541_(), side = tangent(facing);
            Vec3 up = facing.m_82537_(side);
            // Fade is linear but alpha uses its square. An impact at age 1.25 has fade .5, alpha
            // 53, and radius .8 × 1.25 = 1.0.
            float fade = 1f - age / duration;
            double radius = (flash.payload.kind() == 0 ? .14 : .8) * (1 + age * .2);
            int alpha = (int) (215f * fade * fade);
            diamond(out, matrix, point, side.m_82490_(radius), up.m_82490_(radius * .8),
                    0xFFB64F, alpha);
            // The smaller, paler core is nudged .005 toward the camera so it draws in front of the
            // outer diamond.
            diamond(out, matrix, point.m_82549_(facing.m_82490_(.005)), side.m_82490_(radius * .43),
                    up.m_82490_(radius * .35), 0xFFF4CD, alpha);
        }
        // Flushes the buffered quads for this render type within the current frame.
        buffers.m_109912_(AuraEffectType.WORLD_CORE);
    }
    /**
     * Emits one quad with vertices at +x, +y, -x, -y around the center, transformed by the pose
     * matrix. The 0xRRGGBB colour is split into channels.
     */
    private static void diamond(VertexConsumer out, Matrix4f matrix, Vec3 center, Vec3 x, Vec3 y,
                                int rgb, int alpha) {
        for (Vec3 v : new Vec3[]{center.m_82549_(x), center.m_82549_(y), center.m_82546_(x), center.m_82546_(y)})
            out.m_252986_(matrix, (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_)
                    .m_6122_(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha).m_5752_();
    }
    private RocketEffects() {}
}
