/*
 * Client-side renderer and state tracker for gravity-well fields: it keeps a list of active holes
 * fed by server state payloads or local spawns, ages them on the client tick, and draws them in
 * two render stages. During AFTER_PARTICLES it draws world geometry in three batches (dark core
 * spheres, then rings with markers and previews, then blast shells and rays), and during
 * AFTER_LEVEL it runs two screen-space post chains for lensing and hover wakes. Shared static
 * state links these paths: ACTIVE is read by every query and render method, CANCELLED_REVISIONS
 * blocks stale payloads, and the lazily built post chains are closed after a reload request and
 * rebuilt on next use. Timing for fade, formation and burst comes from a small set of smoothstep
 * curves over each hole's age in ticks.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.client.RenderCompat;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.config.AegisConfig;
import dev.mivaren.config.ClientConfig;
import dev.mivaren.mechanic.GravitonBalance;
import dev.mivaren.mechanic.GravitonSet;
import dev.mivaren.mechanic.GravityHoverManager;
import dev.mivaren.mechanic.GravityTargeting;
import dev.mivaren.network.GravityWellStatePayload;
import dev.mivaren.registry.ModParticles;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class BlackHoleClientEffect {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation SURFACE_TEXTURE = MivaRen.id("textures/effect/black_hole_surface.png");
    private static final ResourceLocation RING_TEXTURE = MivaRen.id("textures/effect/event_horizon_ring.png");
    private static final ResourceLocation BLAST_TEXTURE = MivaRen.id("textures/effect/black_hole_blast.png");
    private static final ResourceLocation POST_CHAIN = MivaRen.id("shaders/post/black_hole.json");
    private static final ResourceLocation HOVER_WAKE_CHAIN = MivaRen.id("shaders/post/hover_wake.json");
    /**
     * Core and ring batches share one factory with different textures, while the blast batch uses
     * a second factory; each is flushed separately in renderWorldGeometry so the layers draw in a
     * fixed order.
     */
    private static final RenderType CORE_TYPE = RenderType.m_110473_(SURFACE_TEXTURE);
    private static final RenderType RING_TYPE = RenderType.m_110473_(RING_TEXTURE);
    private static final RenderType BLAST_TYPE = RenderType.m_234338_(BLAST_TEXTURE);
    /**
     * Every hole the client currently knows about, whether from a server payload or from spawn; it
     * is pruned on the client tick and cleared whenever the level or dimension changes.
     */
    private static final List<ActiveHole> ACTIVE = new ArrayList<>();
    /**
     * Highest revision seen in an inactive payload per field id; an active payload at or below
     * that revision is dropped, so a late packet cannot revive a field the server already ended.
     */
    private static final Map<UUID, Integer> CANCELLED_REVISIONS = new HashMap<>();
    /**
     * Caps on full-screen post passes per frame; each lens or wake costs one whole chain run, so
     * only the nearest few are drawn.
     */
    private static final int MAX_LENSES_PER_FRAME = 2;
    private static final int MAX_WAKES_PER_FRAME = 4;
    /**
     * Length in ticks of both the appear ramp and the final burst ramp, used by appearance and
     * explosionProgress.
     */
    private static final float FORMATION_TICKS = 12.0F;
    private static PostChain lensChain;
    private static PostChain hoverWakeChain;
    /**
     * Size the lens chain was last resized to; zero forces a resize on the next ensureChain call.
     */
    private static int chainWidth;
    private static int chainHeight;
    private static int wakeChainWidth;
    private static int wakeChainHeight;

    /**
     * Set by requestReload or logout and consumed in the AFTER_LEVEL stage, so chains are closed
     * on the render path rather than where the request came from.
     */
    private static boolean reloadRequested;
    /**
     * Once a chain fails to build it stays off until requestReload clears the flag, which avoids
     * retrying and logging every frame.
     */
    private static boolean shaderFailed;
    private static boolean wakeShaderFailed;
    /**
     * Dimension id the list belongs to; a mismatch on the client tick wipes all holes and
     * cancellations so fields never carry across dimensions.
     */
    private static String activeDimension = "";

    private BlackHoleClientEffect() {
    }

    /**
     * Adds a purely local hole with a fresh random field id and no owner UUID, so fieldFor never
     * returns it, though activePositionFor and focusStrengthFor still match it by the numeric
     * ownerId. Nothing is added when there is no level.
     */
    public static void spawn(Vec3 position, int duration, int ownerId) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;
        ACTIVE.add(new ActiveHole(UUID.randomUUID(), null, position, level.m_46467_(), duration, ownerId));
    }

    /**
     * Applies a server state update for one field; payloads for a dimension other than the current
     * level's are ignored, and accepting one marks that dimension current so the next tick does
     * not clear it.
     */
    public static void accept(GravityWellStatePayload payload) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || !level.m_46472_().m_135782_().toString().equals(payload.dimension())) {
            return;
        }
        activeDimension = payload.dimension();
        ActiveHole existing = ACTIVE.stream()
                .filter(hole -> hole.fieldId.equals(payload.fieldId()))
                .findFirst()
                .orElse(null);
        // An inactive payload records its revision as cancelled and removes the hole only if the
        // hole is not newer; for example a cancel at revision 5 leaves a hole already at revision
        // 6 alone.
        if (!payload.active()) {
            CANCELLED_REVISIONS.merge(payload.fieldId(), payload.revision(), Math::max);
            if (existing != null && payload.revision() >= existing.revision) {
                ACTIVE.remove(existing);
            }
            return;
        }
        // With a cancel stored at revision 7, an active payload at revision 7 or below is dropped,
        // while revision 8 is accepted and may recreate the field.
        if (CANCELLED_REVISIONS.getOrDefault(payload.fieldId(), -1) >= payload.revision()) return;
        if (existing == null) {
            // New holes from payloads get a fixed 90-tick duration and a start tick backdated by
            // the payload age; update then refines the start tick using transit time.
            existing = new ActiveHole(
                    payload.fieldId(),
                    payload.ownerId(),
                    payload.position(),
                    level.m_46467_() - payload.age(),
                    90,
                    payload.ownerEntityId());
            ACTIVE.add(existing);
        }
        existing.update(payload, level.m_46467_());
    }

    /**
     * Returns a snapshot of the first live field owned by this player UUID, allowing 4 ticks past
     * duration to match the fade tail; the target arrays are cloned so callers cannot mutate the
     * hole's state. Returns null when there is no level or no match.
     */
    public static FieldSnapshot fieldFor(UUID ownerId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return null;
        }
        long now = minecraft.f_91073_.m_46467_();
        for (ActiveHole hole : ACTIVE) {
            if (ownerId.equals(hole.ownerUuid) && now - hole.startTick <= hole.duration + 4L) {
                return new FieldSnapshot(
                        hole.phase,
                        hole.targetCount,
                        hole.relocationAvailable,
                        Math.max(0, (int) (now - hole.startTick)),
                        hole.renderPosition(now),
                        hole.origin,
                        hole.targetEntityIds.clone(),
                        hole.targetCompression.clone());
            }
        }
        return null;
    }

    /**
     * Finds the hole of this numeric owner nearest to origin, limited to 48 blocks (compared as
     * squared distance 2304), skipping holes past their duration; returns null if none qualifies.
     * Without a level the clock is taken as 0.
     */
    public static Vec3 activePositionFor(int ownerId, Vec3 origin) {
        ActiveHole nearest = null;
        double nearestDistance = 48.0D * 48.0D;
        Minecraft minecraft = Minecraft.m_91087_();
        long now = minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
        for (ActiveHole hole : ACTIVE) {
            if (hole.ownerId != ownerId
                    || now - hole.startTick > hole.duration) {
                continue;
            }
            Vec3 position = hole.renderPosition(now);
            double distance = position.m_82557_(origin);
            if (distance < nearestDistance) {
                nearest = hole;
                nearestDistance = distance;
            }
        }
        return nearest == null ? null : nearest.renderPosition(now);
    }

    /**
     * Gives the strongest focus value across this owner's holes, by phase: phase 0 ramps 0.42 to
     * 0.80 over 7 ticks, phase 1 is a flat 0.68, phase 2 holds 1.0 until age 78 then falls
     * linearly to 0 over 12 ticks. For example phase 2 at age 84 gives 1 - 6/12 = 0.5. Unknown
     * phases give 0.
     */
    public static float focusStrengthFor(int ownerId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return 0.0F;
        }
        float strongest = 0.0F;
        long now = minecraft.f_91073_.m_46467_();
        for (ActiveHole hole : ACTIVE) {
            if (hole.ownerId != ownerId) {
                continue;
            }
            float age = now - hole.startTick;
            float formation = smoothStep(Mth.m_14036_(age / 7.0F, 0.0F, 1.0F));
            float strength = switch (hole.phase) {
                case 0 -> 0.42F + formation * 0.38F;
                case 1 -> 0.68F;
                case 2 ->
                        age < 78.0F
                                ? 1.0F
                                : Mth.m_14036_(1.0F - (age - 78.0F) / 12.0F, 0.0F, 1.0F);
                default -> 0.0F;
            };
            strongest = Math.max(strongest, strength);
        }
        return strongest;
    }

    /**
     * Clearing the failure flags lets both chains try to build again after the reload closes them.
     */
    public static void requestReload() {
        reloadRequested = true;
        shaderFailed = false;
        wakeShaderFailed = false;
    }

    /**
     * Keeps the hole list tied to the current level: no level clears everything, a dimension
     * change clears holes and cancellations, and holes older than duration plus 4 ticks are
     * dropped before particles are emitted.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            ACTIVE.clear();
            CANCELLED_REVISIONS.clear();
            activeDimension = "";
            return;
        }
        String dimension = level.m_46472_().m_135782_().toString();
        if (!dimension.equals(activeDimension)) {
            ACTIVE.clear();
            CANCELLED_REVISIONS.clear();
            activeDimension = dimension;
        }
        long now = level.m_46467_();
        ACTIVE.removeIf(hole -> now - hole.startTick > hole.duration + 4L);
        emitClientParticles(level, now);
    }

    /**
     * Emits gravity mote particles within a per-frame budget from GravitonBalance; each field
     * takes up to 2, 5 or 9 by quality until the budget runs out, so with 5 per field and a budget
     * of 12 three fields get 5, 5 and 2 and later ones get none.
     */
    private static void emitClientParticles(ClientLevel level, long now) {
        int quality = ClientConfig.gravitonParticleQuality();
        int budget = GravitonBalance.clientParticleBudget(quality);
        int perField = quality == 0 ? 2 : quality == 1 ? 5 : 9;
        for (ActiveHole hole : ACTIVE) {
            if (budget <= 0) {
                break;
            }
            double age = now - hole.startTick;
            if (age < 0.0D || age > hole.duration) {
                continue;
            }
            Vec3 center = hole.renderPosition(now);
            int count = Math.min(perField, budget);
            for (int index = 0; index < count; index++) {
                // The angle steps by about 2.4 radians per particle and drifts with time and owner
                // id, which spreads motes around the field rather than stacking them.
                double angle = now * 0.31D + index * 2.39996D + hole.ownerId * 0.17D;
                double radius = 1.6D + level.f_46441_.m_188500_() * 4.8D;
                double y = (level.f_46441_.m_188500_() - 0.5D) * 3.8D;
                Vec3 offset = new Vec3(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
                Vec3 velocity;
                // Velocity depends on phase: phase 0 pulls motes toward the center at 0.1 per
                // tick, phase 1 lifts them upward while drawing them slightly inward, and later
                // phases start them 2.2 blocks higher and send them down and slightly outward.
                if (hole.phase == 0) {
                    velocity = offset.m_82541_().m_82490_(-0.10D);
                } else if (hole.phase == 1) {
                    velocity = new Vec3(-offset.f_82479_ * 0.012D, 0.12D, -offset.f_82481_ * 0.012D);
                } else {
                    offset = offset.m_82520_(0.0D, 2.2D, 0.0D);
                    velocity = new Vec3(offset.f_82479_ * 0.008D, -0.16D, offset.f_82481_ * 0.008D);
                }
                level.m_7106_(ModParticles.GRAVITY_MOTE.get(), center.f_82479_ + offset.f_82479_,
                        center.f_82480_ + offset.f_82480_, center.f_82481_ + offset.f_82481_,
                        velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
            }
            budget -= count;
        }
    }

    /**
     * Skips all work unless there is a hole, a hovering player, or the local player's deployment
     * preview could show; geometry is drawn after particles, and the screen-space chains run after
     * the whole level so they distort everything already drawn.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        boolean hoveringPlayerVisible = minecraft.f_91073_ != null
                && minecraft.f_91073_.m_6907_().stream().anyMatch(GravityHoverManager::isActive);
        boolean deploymentPreview = minecraft.f_91074_ != null
                && GravitonSet.hasFullSet(minecraft.f_91074_)
                && GravitonSet.charge(minecraft.f_91074_) >= 100
                && GravitonSet.cooldown(minecraft.f_91074_) <= 0;
        if (ACTIVE.isEmpty() && !hoveringPlayerVisible && !deploymentPreview) {
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            renderWorldGeometry(event);
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            reloadShadersIfRequested();
            if (!ACTIVE.isEmpty()) {
                applyWorldLensing(event);
            }
            if (hoveringPlayerVisible) {
                applyHoverWakes(event);
            }
        }
    }

    /**
     * Drops all field state on logout and requests a chain reload so the next render closes the
     * post chains.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE.clear();
        CANCELLED_REVISIONS.clear();
        activeDimension = "";
        reloadRequested = true;
    }

    /**
     * Draws three batches in order, flushing each render type before starting the next: core
     * spheres, then rings, target markers and previews, then blast geometry. Each hole is skipped
     * when its opacity is near zero or it is more than 112 blocks from the camera.
     */
    private static void renderWorldGeometry(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || event.getPoseStack() == null) {
            return;
        }
        float partialTick = event.getPartialTick();
        // Adding the partial tick gives a fractional clock so rotation, pulse and interpolated
        // position move smoothly between ticks.
        double now = level.m_46467_() + (double) partialTick;
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer core = buffers.m_6299_(CORE_TYPE);
        for (ActiveHole hole : ACTIVE) {
            float age = (float) (now - hole.startTick);
            float opacity = opacity(age, hole.duration);
            Vec3 position = hole.renderPosition(now);
            if (opacity <= 0.005F || position.m_82557_(camera) > 112.0D * 112.0D) {
                continue;
            }
            explosionProgress(age, hole.duration);
            float collapse = disappearanceProgress(age, hole.duration);
            float pulse = 1.0F + Mth.m_14031_(age * 0.31F) * 0.025F;
            float formation = formationProgress(age);
            // The core grows from 20% to full size as formation completes and shrinks toward 5.5%
            // as collapse runs; with a 2.5% sine pulse the full-size radius varies around 0.98.
            float appearScale = 0.20F + 0.80F * formation;
            float collapseScale = Mth.m_14179_(collapse, 1.0F, 0.055F);
            float coreRadius = 0.98F * appearScale * collapseScale * pulse;
            int coreAlpha = Mth.m_14045_(Math.round(opacity * 255.0F), 0, 255);
            poseStack.m_85836_();
            poseStack.m_85837_(position.f_82479_ - camera.f_82479_, position.f_82480_ - camera.f_82480_,
                    position.f_82481_ - camera.f_82481_);
            poseStack.m_252781_(Axis.f_252436_.m_252961_(age * 0.018F));
            poseStack.m_252781_(Axis.f_252529_.m_252961_(age * -0.006F));
            // The core sphere is tinted very dark (10, 7, 18) and its alpha follows opacity.
            drawSphere(poseStack.m_85850_(), core, coreRadius, age, 10, 7, 18, coreAlpha);
            poseStack.m_85849_();
        }
        buffers.m_109912_(CORE_TYPE);
        VertexConsumer ring = buffers.m_6299_(RING_TYPE);
        // The deployment preview shows only when the local player has the full set, charge of at
        // least 100, no cooldown, and no field of their own.
        if (minecraft.f_91074_ != null && GravitonSet.hasFullSet(minecraft.f_91074_)
                && GravitonSet.charge(minecraft.f_91074_) >= 100
                && GravitonSet.cooldown(minecraft.f_91074_) <= 0
                && fieldFor(minecraft.f_91074_.m_20148_()) == null) {
            renderDeploymentPreview(poseStack, ring, minecraft.f_91074_, camera, (float) now);
        }
        for (ActiveHole hole : ACTIVE) {
            float age = (float) (now - hole.startTick);
            float opacity = opacity(age, hole.duration);
            Vec3 position = hole.renderPosition(now);
            if (opacity <= 0.005F || position.m_82557_(camera) > 112.0D * 112.0D) {
                continue;
            }
            float burst = explosionProgress(age, hole.duration);
            float formation = formationProgress(age);
            poseStack.m_85836_();
            poseStack.m_85837_(position.f_82479_ - camera.f_82479_, position.f_82480_ - camera.f_82480_,
                    position.f_82481_ - camera.f_82481_);
            // Ring alpha starts at 34% of opacity times 0.62 and reaches the full 0.62 times
            // opacity when formation completes.
            float ringAlpha = 0.62F * opacity * (0.34F + formation * 0.66F);
            float ringExpansion = 1.00F + burst * 3.25F;
            // This scale applies to every torus inside the outer push, so the burst expands the
            // formation and resting rings together up to 4.25 times.
            poseStack.m_85841_(ringExpansion, ringExpansion, ringExpansion);
            if (formation < 0.999F) {
                float converge = 1.0F - formation;
                // The sine over formation makes the converging rings fade in and out, peaking
                // halfway through formation and reaching zero at both ends; their radii shrink
                // toward the resting rings as converge falls to 0.
                float focusAlpha = Mth.m_14031_(formation * 3.1415927F) * 0.86F;
                poseStack.m_85836_();
                poseStack.m_252781_(Axis.f_252529_.m_252977_(74.0F));
                poseStack.m_252781_(Axis.f_252403_.m_252977_(age * 8.0F));
                drawTorus(poseStack.m_85850_(), ring, 1.16F + converge * 2.35F,
                        0.055F + converge * 0.045F, age * -0.13F, 196, 84, 255, focusAlpha);
                poseStack.m_85849_();
                poseStack.m_85836_();
                poseStack.m_252781_(Axis.f_252403_.m_252977_(-62.0F));
                poseStack.m_252781_(Axis.f_252529_.m_252977_(28.0F));
                drawTorus(poseStack.m_85850_(), ring, 1.24F + converge * 1.72F,
                        0.043F + converge * 0.032F, age * 0.15F, 63, 184, 238, focusAlpha * 0.72F);
                poseStack.m_85849_();
                poseStack.m_85836_();
                poseStack.m_252781_(Axis.f_252436_.m_252977_(90.0F));
                poseStack.m_252781_(Axis.f_252529_.m_252977_(age * -5.0F));
                drawTorus(poseStack.m_85850_(), ring, 1.05F + converge * 1.18F, 0.036F,
                        age * -0.09F, 238, 225, 255, focusAlpha * 0.48F);
                poseStack.m_85849_();
            }
            poseStack.m_85836_();
            poseStack.m_252781_(Axis.f_252529_.m_252977_(68.0F));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(18.0F));
            drawTorus(poseStack.m_85850_(), ring, 1.24F, 0.060F, age * 0.075F, 145, 40, 236, ringAlpha);
            poseStack.m_85849_();
            poseStack.m_85836_();
            poseStack.m_252781_(Axis.f_252403_.m_252977_(-58.0F));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(22.0F));
            drawTorus(poseStack.m_85850_(), ring, 1.38F, 0.042F, -age * 0.061F, 77, 27, 174, ringAlpha * 0.74F);
            poseStack.m_85849_();
            poseStack.m_85836_();
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-14.0F));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(81.0F));
            drawTorus(poseStack.m_85850_(), ring, 1.52F, 0.030F, age * 0.048F, 35, 168, 226, ringAlpha * 0.46F);
            poseStack.m_85849_();
            // Two shock rings widen and thin as the burst runs, fading out as burst approaches 1.
            if (burst > 0.005F) {
                float shockAlpha = (1.0F - burst) * 0.92F;
                poseStack.m_85836_();
                poseStack.m_252781_(Axis.f_252529_.m_252977_(83.0F));
                poseStack.m_252781_(Axis.f_252403_.m_252977_(age * 3.8F));
                drawTorus(poseStack.m_85850_(), ring, 1.48F + burst * 1.95F,
                        0.150F - burst * 0.100F, age * -0.10F, 190, 64, 255, shockAlpha);
                poseStack.m_85849_();
                poseStack.m_85836_();
                poseStack.m_252781_(Axis.f_252403_.m_252977_(-48.0F));
                drawTorus(poseStack.m_85850_(), ring, 1.72F + burst * 2.45F,
                        0.085F - burst * 0.050F, age * 0.12F, 38, 188, 244, shockAlpha * 0.62F);
                poseStack.m_85849_();
            }
            poseStack.m_85849_();
            // Markers and the relocation preview are drawn after the outer pop so they use
            // world-aligned camera-relative placement, not the hole's burst scale.
            renderTargetMarkers(level, event, poseStack, ring, hole, camera, (float) now);
            if (minecraft.f_91074_ != null
                    && minecraft.f_91074_.m_20148_().equals(hole.ownerUuid)
                    && hole.relocationAvailable) {
                renderRelocationPreview(poseStack, ring, hole, minecraft.f_91074_, camera, now);
            }
        }
        buffers.m_109912_(RING_TYPE);
        VertexConsumer blast = buffers.m_6299_(BLAST_TYPE);
        for (ActiveHole hole : ACTIVE) {
            float age = (float) (now - hole.startTick);
            float burst = explosionProgress(age, hole.duration);
            Vec3 position = hole.renderPosition(now);
            // Blast geometry is drawn only while the burst is partway through, between 0.001 and
            // 0.999.
            if (burst <= 0.001F || burst >= 0.999F || position.m_82557_(camera) > 112.0D * 112.0D) {
                continue;
            }
            poseStack.m_85836_();
            poseStack.m_85837_(position.f_82479_ - camera.f_82479_,
                    position.f_82480_ - camera.f_82480_,
                    position.f_82481_ - camera.f_82481_);
            renderExplosionGeometry(poseStack, blast, burst, age);
            poseStack.m_85849_();
        }
        buffers.m_109912_(BLAST_TYPE);
    }

    /**
     * Draws a small pulsing ring at the targeted point plus a faint ring sized to the configured
     * graviton radius; nothing is drawn if the point fails the level's loaded check or a 0.9-block
     * box there fails the collision check.
     */
    private static void renderDeploymentPreview(PoseStack poseStack, VertexConsumer consumer, Player player,
            Vec3 camera, float now) {
        Vec3 point = GravityTargeting.find(player).position();
        if (!player.m_9236_().m_46805_(BlockPos.m_274446_(point))
                || !player.m_9236_().m_45772_(AABB.m_165882_(point, 0.90D, 0.90D, 0.90D))) {
            return;
        }
        poseStack.m_85836_();
        poseStack.m_85837_(point.f_82479_ - camera.f_82479_, point.f_82480_ - camera.f_82480_,
                point.f_82481_ - camera.f_82481_);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        float pulse = 0.74F + 0.12F * Mth.m_14031_(now * 0.18F);
        drawTorus(poseStack.m_85850_(), consumer, 0.34F, 0.035F, now * 0.06F, 78, 221, 255, pulse);
        drawTorus(poseStack.m_85850_(), consumer, (float) AegisConfig.gravitonRadius(), 0.018F,
                now * -0.015F, 144, 58, 238, 0.19F);
        poseStack.m_85849_();
    }

    /**
     * Draws a camera-facing bracket marker on each live target entity, pairing ids with
     * compression values by index and using only the shorter array's length. The low byte of the
     * compression value maps 0..255 onto 0..4 lit corners, and bit 0x100 flags a resistant target;
     * for example 0x180 has low byte 128, and ceil(128 × 4 / 255) gives 3 lit corners plus the
     * resistant cross.
     */
    private static void renderTargetMarkers(ClientLevel level, RenderLevelStageEvent event,
            PoseStack poseStack, VertexConsumer consumer, ActiveHole hole, Vec3 camera, float now) {
        int count = Math.min(hole.targetEntityIds.length, hole.targetCompression.length);
        for (int index = 0; index < count; index++) {
            Entity target = level.m_6815_(hole.targetEntityIds[index]);
            if (target == null || !target.m_6084_()) {
                continue;
            }
            int encoded = hole.targetCompression[index];
            int litCorners = Mth.m_14045_((int) Math.ceil((encoded & 0xFF) * 4.0D / 255.0D), 0, 4);
            boolean resistant = (encoded & 0x100) != 0;
            Vec3 targetCenter = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.58D, 0.0D);
            poseStack.m_85836_();
            poseStack.m_85837_(targetCenter.f_82479_ - camera.f_82479_,
                    targetCenter.f_82480_ - camera.f_82480_,
                    targetCenter.f_82481_ - camera.f_82481_);
            // Rotating by the camera's rotation turns the marker plane toward the viewer, so the
            // corners read the same from any angle.
            poseStack.m_252781_(event.getCamera().m_253121_());
            // Marker size follows entity height times 0.62 but is held between 0.72 and 1.45.
            float scale = Mth.m_14036_(target.m_20206_() * 0.62F, 0.72F, 1.45F);
            poseStack.m_85841_(scale, scale, scale);
            drawTargetCorners(poseStack.m_85850_(), consumer, litCorners, resistant,
                    0.80F + 0.06F * Mth.m_14031_(now * 0.22F + index));
            poseStack.m_85849_();
        }
    }

    /**
     * Corner bits pick the quadrant: bit 0 puts the corner on the right, bit 1 at the bottom, so
     * corners 0 to 3 are top-left, top-right, bottom-left and bottom-right, and the first
     * litCorners of them are bright. Each corner is two thin quads forming an L that points
     * inward.
     */
    private static void drawTargetCorners(PoseStack.Pose pose, VertexConsumer consumer, int litCorners,
            boolean resistant, float radius) {
        float length = 0.27F;
        float thickness = 0.035F;
        for (int corner = 0; corner < 4; corner++) {
            boolean right = (corner & 1) != 0;
            boolean bottom = (corner & 2) != 0;
            float x = right ? radius : -radius;
            float y = bottom ? -radius : radius;
            boolean lit = corner < litCorners;
            int red = lit ? 166 : 62;
            int green = lit ? 74 : 42;
            int blue = lit ? 255 : 88;
            int alpha = lit ? 224 : 112;
            float hx0 = right ? x - length : x;
            float hx1 = right ? x : x + length;
            float vy0 = bottom ? y : y - length;
            float vy1 = bottom ? y + length : y;
            markerQuad(pose, consumer, hx0, y - thickness, hx1, y + thickness, red, green, blue, alpha);
            markerQuad(pose, consumer, x - thickness, vy0, x + thickness, vy1, red, green, blue, alpha);
        }
        if (resistant) {
            markerQuad(pose, consumer, -0.15F, -0.035F, 0.15F, 0.035F, 65, 222, 255, 235);
            markerQuad(pose, consumer, -0.035F, -0.15F, 0.035F, 0.15F, 65, 222, 255, 235);
        }
    }

    /**
     * Shows where the owner could move the field. The aim point is clamped near the origin, then
     * walked from the current position until a sample fails. A path shorter than 0.5 blocks draws
     * only a small red ring at the wanted point; otherwise eight rings mark the path with a larger
     * one at the end, cyan when valid and red when not.
     */
    private static void renderRelocationPreview(PoseStack poseStack, VertexConsumer consumer,
            ActiveHole hole, Player player, Vec3 camera, double now) {
        Vec3 wanted = clampPreview(hole.origin, GravityTargeting.find(player).position());
        Vec3 start = hole.renderPosition(now);
        PreviewDestination preview = previewDestination(player, start, wanted);
        Vec3 path = preview.position.m_82546_(start);
        if (path.m_82556_() < 0.25D) {
            Vec3 invalid = wanted.m_82546_(camera);
            poseStack.m_85836_();
            poseStack.m_85837_(invalid.f_82479_, invalid.f_82480_, invalid.f_82481_);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            drawTorus(poseStack.m_85850_(), consumer, 0.15F, 0.028F,
                    (float) now * 0.08F, 238, 74, 116, 0.84F);
            poseStack.m_85849_();
            return;
        }
        for (int index = 1; index <= 8; index++) {
            Vec3 point = start.m_82549_(path.m_82490_(index / 8.0D));
            poseStack.m_85836_();
            poseStack.m_85837_(point.f_82479_ - camera.f_82479_, point.f_82480_ - camera.f_82480_,
                    point.f_82481_ - camera.f_82481_);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            float size = index == 8 ? 0.19F : 0.07F;
            drawTorus(poseStack.m_85850_(), consumer, size, index == 8 ? 0.025F : 0.016F,
                    (float) now * 0.08F, preview.valid ? 70 : 238, preview.valid ? 224 : 74,
                    preview.valid ? 255 : 116, index == 8 ? 0.92F : 0.62F);
            poseStack.m_85849_();
        }
    }

    /**
     * Samples the straight line in 16 equal steps and keeps the last sample that passes the loaded
     * and collision checks, stopping at the first failure. The result is valid only if it moved at
     * least 0.5 blocks and stays within 32 blocks of the player's eye position.
     */
    private static PreviewDestination previewDestination(Player player, Vec3 from, Vec3 wanted) {
        Vec3 delta = wanted.m_82546_(from);
        Vec3 last = from;
        for (int step = 1; step <= 16; step++) {
            Vec3 sample = from.m_82549_(delta.m_82490_(step / 16.0D));
            if (!player.m_9236_().m_46805_(BlockPos.m_274446_(sample))
                    || !player.m_9236_().m_45772_(AABB.m_165882_(sample, 0.90D, 0.90D, 0.90D))) {
                break;
            }
            last = sample;
        }
        boolean valid = last.m_82557_(from) >= 0.25D
                && last.m_82557_(player.m_146892_()) <= 32.0D * 32.0D;
        return new PreviewDestination(last, valid);
    }

    /**
     * Limits the wanted point to 6 blocks horizontally and 2 vertically from the origin; for
     * example an offset of (12, 5, 0) has horizontal length 12, scale 0.5, and becomes (6, 2, 0).
     */
    private static Vec3 clampPreview(Vec3 origin, Vec3 wanted) {
        Vec3 delta = wanted.m_82546_(origin);
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        double scale = horizontal <= 6.0D || horizontal <= 1.0E-9 ? 1.0D
                : 6.0D / horizontal;
        return origin.m_82520_(delta.f_82479_ * scale,
                Mth.m_14008_(delta.f_82480_, -2.0D, 2.0D),
                delta.f_82481_ * scale);
    }

    /**
     * Emits one flat quad in the pose's XY plane with corners counter-clockwise from (x0, y0),
     * using the same color and a normal along +Z.
     */
    private static void markerQuad(PoseStack.Pose pose, VertexConsumer consumer, float x0, float y0, float x1, float y1,
            int red, int green, int blue, int alpha) {
        markerVertex(pose, consumer, x0, y0, 0.0F, 0.0F, red, green, blue, alpha);
        markerVertex(pose, consumer, x1, y0, 1.0F, 0.0F, red, green, blue, alpha);
        markerVertex(pose, consumer, x1, y1, 1.0F, 1.0F, red, green, blue, alpha);
        markerVertex(pose, consumer, x0, y1, 0.0F, 1.0F, red, green, blue, alpha);
    }

    private static void markerVertex(PoseStack.Pose pose, VertexConsumer consumer, float x, float y,
            float u, float v, int red, int green, int blue, int alpha) {
        consumer.m_252986_(pose.m_252922_(), x, y, 0.0F).m_6122_(red, green, blue, alpha)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F).m_5752_();
    }

    /**
     * Projects each visible hole to screen space, sorts nearest first and runs the lens chain once
     * per hole, up to MAX_LENSES_PER_FRAME. Uniforms are set before each run, and the main target
     * is rebound afterward so the next pass and later rendering draw into it. The config intensity
     * scales both strength uniforms, and a value at or below 0.001 disables lensing entirely.
     */
    private static void applyWorldLensing(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        float lensingIntensity = ClientConfig.gravitonLensingIntensity();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || shaderFailed || lensingIntensity <= 0.001F
                || !ensureChain(minecraft)) {
            return;
        }
        float partialTick = event.getPartialTick();
        double now = level.m_46467_() + (double) partialTick;
        List<ProjectedHole> visible = new ArrayList<>();
        for (ActiveHole hole : ACTIVE) {
            float age = (float) (now - hole.startTick);
            float opacity = opacity(age, hole.duration);
            if (opacity <= 0.005F) {
                continue;
            }
            ProjectedHole projected = project(event, hole, opacity, age);
            if (projected != null) {
                visible.add(projected);
            }
        }
        visible.sort(Comparator.comparingDouble(ProjectedHole::distanceSqr));
        if (visible.isEmpty()) {
            return;
        }
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.resetTextureMatrix();
        int count = Math.min(MAX_LENSES_PER_FRAME, visible.size());
        for (int index = 0; index < count; index++) {
            ProjectedHole hole = visible.get(index);
            RenderCompat.uniform(lensChain, "CenterX", hole.x);
            RenderCompat.uniform(lensChain, "CenterY", hole.y);
            RenderCompat.uniform(lensChain, "Radius", hole.radius);
            RenderCompat.uniform(lensChain, "Strength", hole.strength * lensingIntensity);
            RenderCompat.uniform(lensChain, "CoreStrength", hole.coreStrength * lensingIntensity);
            RenderCompat.uniform(lensChain, "ShapeX", hole.shapeX);
            RenderCompat.uniform(lensChain, "ShapeY", hole.shapeY);
            // Offsetting the phase by 1.7 per lens index keeps two lenses drawn in one frame from
            // animating in lockstep.
            RenderCompat.uniform(lensChain, "Phase", (float) now * 0.17F + index * 1.7F);
            lensChain.m_110023_(partialTick);
            minecraft.m_91385_().m_83947_(true);
        }
        RenderSystem.enableDepthTest();
    }

    /**
     * Maps a hole into normalized 0..1 screen coordinates through the event's pose and projection
     * matrices; it returns null when clip w is at most 0.04, which covers points behind or nearly
     * at the camera, and when the center lies beyond a 0.35 margin outside the screen, so lenses
     * just off-screen can still bend the edge.
     */
    private static ProjectedHole project(RenderLevelStageEvent event, ActiveHole hole, float opacity, float age) {
        Vec3 camera = event.getCamera().m_90583_();
        // Passing age plus the start tick gives back the same fractional clock used by the caller.
        Vec3 relative = hole.renderPosition(age + (double) hole.startTick).m_82546_(camera);
        Vector4f clip = new Vector4f((float) relative.f_82479_, (float) relative.f_82480_,
                (float) relative.f_82481_, 1.0F);
        event.getPoseStack().m_85850_().m_252922_().transform(clip);
        event.getProjectionMatrix().transform(clip);
        if (clip.w <= 0.04F) {
            return null;
        }
        float x = clip.x / clip.w * 0.5F + 0.5F;
        float y = clip.y / clip.w * 0.5F + 0.5F;
        if (x < -0.35F || x > 1.35F || y < -0.35F || y > 1.35F) {
            return null;
        }
        float burst = explosionProgress(age, hole.duration);
        float formation = formationProgress(age);
        // World radius starts at 1.86 and shrinks to 0.98 as formation completes, then grows by up
        // to 4.1 times with the burst.
        float formationRadius = Mth.m_14179_(formation, 1.86F, 0.98F);
        float worldRadius = formationRadius * (1.0F + burst * 3.10F);
        // Scaling the world radius by the projection's vertical term over w gives a size as a
        // fraction of screen height, held between 0.006 and 0.42.
        float radius = Math.abs(event.getProjectionMatrix().m11() * worldRadius / clip.w) * 0.5F;
        radius = Mth.m_14036_(radius, 0.006F, 0.42F);
        // Strength multiplies opacity by a 12% boost between ages 40 and 65, a sine burst pulse
        // peaking at 2.35 times mid-burst, and up to 42% extra before formation ends, capped at
        // 1.55.
        float liftBoost = age > 40.0F && age < 65.0F ? 1.12F : 1.0F;
        float shockPulse = Mth.m_14031_(burst * 3.1415927F);
        float burstBoost = 1.0F + shockPulse * 1.35F;
        float focusBoost = 1.0F + (1.0F - formation) * 0.42F;
        float strength = Mth.m_14036_(opacity * liftBoost * burstBoost * focusBoost, 0.0F, 1.55F);
        return new ProjectedHole(x, y, radius, strength, relative.m_82556_(),
                1.0F, 1.0F, 1.0F, 0);
    }

    /**
     * Builds the lens chain on first use and resizes it whenever the main target size differs from
     * the last recorded size. Any exception marks the shader failed, releases the chain and
     * returns false, so callers fall back to geometry alone.
     */
    private static boolean ensureChain(Minecraft minecraft) {
        try {
            RenderTarget main = minecraft.m_91385_();
            if (lensChain == null) {
                lensChain = new PostChain(minecraft.m_91097_(), minecraft.m_91098_(), main, POST_CHAIN);
                chainWidth = 0;
                chainHeight = 0;
            }
            if (chainWidth != main.f_83915_ || chainHeight != main.f_83916_) {
                lensChain.m_110025_(main.f_83915_, main.f_83916_);
                chainWidth = main.f_83915_;
                chainHeight = main.f_83916_;
            }
            return true;
        } catch (Exception exception) {
            shaderFailed = true;
            closeLensChain();
            LOGGER.error("Unable to initialize Graviton black-hole lensing; keeping 3D fallback", exception);
            return false;
        }
    }

    /**
     * For each living, non-spectator hovering player, projects two vertical strips below the feet,
     * one on each side of the body, and runs the wake chain for the nearest up to
     * MAX_WAKES_PER_FRAME, following the same per-pass uniform and rebind pattern as lensing.
     */
    private static void applyHoverWakes(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || wakeShaderFailed || !ensureHoverWakeChain(minecraft)) {
            return;
        }
        float partialTick = event.getPartialTick();
        float now = level.m_46467_() + partialTick;
        List<ProjectedWake> wakes = new ArrayList<>();
        for (Player player : level.m_6907_()) {
            if (!player.m_6084_() || player.m_5833_() || !GravityHoverManager.isActive(player)) {
                continue;
            }
            // Feet position is interpolated between the previous and current tick by partial tick
            // and lifted 0.025, so the wake tracks a moving player between ticks.
            Vec3 feet = new Vec3(
                    Mth.m_14139_(partialTick, player.f_19790_, player.m_20185_()),
                    Mth.m_14139_(partialTick, player.f_19791_, player.m_20186_()) + 0.025D,
                    Mth.m_14139_(partialTick, player.f_19792_, player.m_20189_()));
            // Body yaw is interpolated in degrees and converted to radians; the cosine and sine
            // give the body's sideways axis, along which the two strips sit 0.17 blocks apart each
            // way.
            float bodyYaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_) * 0.017453292F;
            Vec3 right = new Vec3(Mth.m_14089_(bodyYaw), 0.0D, Mth.m_14031_(bodyYaw));
            for (int side : new int[]{-1, 1}) {
                Vec3 top = feet.m_82549_(right.m_82490_(side * 0.17D));
                Vec3 bottom = top.m_82520_(0.0D, -0.92D, 0.0D);
                ProjectedWake wake = projectWake(event, top, bottom, 0.115F, 0.62F);
                if (wake != null) {
                    wakes.add(wake);
                }
            }
        }
        wakes.sort(Comparator.comparingDouble(ProjectedWake::distanceSqr));
        if (wakes.isEmpty()) {
            return;
        }
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.resetTextureMatrix();
        int count = Math.min(MAX_WAKES_PER_FRAME, wakes.size());
        for (int index = 0; index < count; index++) {
            ProjectedWake wake = wakes.get(index);
            RenderCompat.uniform(hoverWakeChain, "TopX", wake.topX);
            RenderCompat.uniform(hoverWakeChain, "TopY", wake.topY);
            RenderCompat.uniform(hoverWakeChain, "BottomX", wake.bottomX);
            RenderCompat.uniform(hoverWakeChain, "BottomY", wake.bottomY);
            RenderCompat.uniform(hoverWakeChain, "Width", wake.width);
            RenderCompat.uniform(hoverWakeChain, "Strength", wake.strength);
            RenderCompat.uniform(hoverWakeChain, "Phase", now * 0.19F + index * 1.31F);
            hoverWakeChain.m_110023_(partialTick);
            minecraft.m_91385_().m_83947_(true);
        }
        RenderSystem.enableDepthTest();
    }

    /**
     * A wake is kept only when both ends project and the strip overlaps the screen within a 0.15
     * margin. Its width is measured at the top point's depth and held between 0.0025 and 0.038 of
     * screen height, and the strip sorts by the top point's distance.
     */
    private static ProjectedWake projectWake(RenderLevelStageEvent event, Vec3 top, Vec3 bottom,
            float worldWidth, float strength) {
        ScreenPoint topPoint = projectScreenPoint(event, top);
        ScreenPoint bottomPoint = projectScreenPoint(event, bottom);
        if (topPoint == null || bottomPoint == null) {
            return null;
        }
        if (Math.max(topPoint.x, bottomPoint.x) < -0.15F
                || Math.min(topPoint.x, bottomPoint.x) > 1.15F
                || Math.max(topPoint.y, bottomPoint.y) < -0.15F
                || Math.min(topPoint.y, bottomPoint.y) > 1.15F) {
            return null;
        }
        float width = Math.abs(event.getProjectionMatrix().m11() * worldWidth / topPoint.clipW) * 0.5F;
        width = Mth.m_14036_(width, 0.0025F, 0.038F);
        return new ProjectedWake(topPoint.x, topPoint.y, bottomPoint.x, bottomPoint.y, width,
                strength, topPoint.distanceSqr);
    }

    /**
     * Shared projection for wakes: points beyond 64 blocks or with clip w at most 0.04 give null;
     * otherwise returns 0..1 screen coordinates, clip w for size scaling, and squared camera
     * distance for sorting.
     */
    private static ScreenPoint projectScreenPoint(RenderLevelStageEvent event, Vec3 position) {
        Vec3 relative = position.m_82546_(event.getCamera().m_90583_());
        if (relative.m_82556_() > 64.0D * 64.0D) {
            return null;
        }
        Vector4f clip = new Vector4f((float) relative.f_82479_, (float) relative.f_82480_,
                (float) relative.f_82481_, 1.0F);
        event.getPoseStack().m_85850_().m_252922_().transform(clip);
        event.getProjectionMatrix().transform(clip);
        if (clip.w <= 0.04F) {
            return null;
        }
        return new ScreenPoint(clip.x / clip.w * 0.5F + 0.5F, clip.y / clip.w * 0.5F + 0.5F,
                clip.w, relative.m_82556_());
    }

    private static boolean ensureHoverWakeChain(Minecraft minecraft) {
        try {
            RenderTarget main = minecraft.m_91385_();
            if (hoverWakeChain == null) {
                hoverWakeChain = new PostChain(minecraft.m_91097_(), minecraft.m_91098_(), main, HOVER_WAKE_CHAIN);
                wakeChainWidth = 0;
                wakeChainHeight = 0;
            }
            if (wakeChainWidth != main.f_83915_ || wakeChainHeight != main.f_83916_) {
                hoverWakeChain.m_110025_(main.f_83915_, main.f_83916_);
                wakeChainWidth = main.f_83915_;
                wakeChainHeight = main.f_83916_;
            }
            return true;
        } catch (Exception exception) {
            wakeShaderFailed = true;
            closeHoverWakeChain();
            LOGGER.error("Unable to initialize Graviton hover-wake distortion", exception);
            return false;
        }
    }

    /**
     * Closes both chains only when a reload was requested; they are rebuilt lazily by the ensure
     * methods on next use.
     */
    private static void reloadShadersIfRequested() {
        if (!reloadRequested) {
            return;
        }
        closeLensChain();
        closeHoverWakeChain();
        reloadRequested = false;
    }

    /**
     * Zeroing the stored size ensures a newly built chain is resized before its first run.
     */
    private static void closeLensChain() {
        if (lensChain != null) {
            lensChain.close();
            lensChain = null;
        }
        chainWidth = 0;
        chainHeight = 0;
    }

    private static void closeHoverWakeChain() {
        if (hoverWakeChain != null) {
            hoverWakeChain.close();
            hoverWakeChain = null;
        }
        wakeChainWidth = 0;
        wakeChainHeight = 0;
    }

    /**
     * Collapse begins 18 ticks before the end of the duration, and the fade runs 4 ticks past it,
     * matching the 4-tick grace used when pruning holes.
     */
    private static final float COLLAPSE_TICKS = 18.0F;
    private static final float FADE_TAIL_TICKS = 4.0F;

    private static float appearance(float age) {
        return smoothStep(Mth.m_14036_(age / FORMATION_TICKS, 0.0F, 1.0F));
    }

    private static float formationProgress(float age) {
        return appearance(age);
    }

    /**
     * Burst runs over the last FORMATION_TICKS of the duration; with duration 90 it starts at age
     * 78, reaches 0.5 at age 84 and 1 at age 90.
     */
    private static float explosionProgress(float age, int duration) {
        return smoothStep(Mth.m_14036_((age - (duration - FORMATION_TICKS)) / FORMATION_TICKS, 0.0F, 1.0F));
    }

    /**
     * Collapse runs from duration - 18 to duration + 4; with duration 90 that is ages 72 to 94, so
     * age 83 is halfway and gives 0.5.
     */
    private static float disappearanceProgress(float age, int duration) {
        float start = duration - COLLAPSE_TICKS;
        float end = duration + FADE_TAIL_TICKS;
        return smoothStep(Mth.m_14036_((age - start) / (end - start), 0.0F, 1.0F));
    }

    /**
     * Opacity is the appear curve times the remaining collapse; with duration 90, age 6 gives 0.5
     * × 1 = 0.5, and any age past 94 gives 0.
     */
    private static float opacity(float age, int duration) {
        if (age > duration + FADE_TAIL_TICKS) return 0.0F;
        return appearance(age) * (1.0F - disappearanceProgress(age, duration));
    }

    /**
     * Cubic ease with zero slope at both ends; callers clamp the input to 0..1 first, for example
     * 0.5 maps to 0.5 and 0.25 maps to about 0.156.
     */
    private static float smoothStep(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Draws two expanding white shells and a burst of rays: the first flash peaks during the first
     * 16% of progress then fades with it, and the second shell starts at 12% progress and fades as
     * it grows.
     */
    private static void renderExplosionGeometry(PoseStack poseStack, VertexConsumer consumer,
            float progress, float age) {
        float easeOut = 1.0F - (1.0F - progress) * (1.0F - progress);
        float flash = smoothStep(Mth.m_14036_(progress / 0.16F, 0.0F, 1.0F));
        float fade = 1.0F - progress;
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252961_(age * 0.055F));
        poseStack.m_252781_(Axis.f_252529_.m_252961_(age * -0.021F));
        int firstAlpha = Mth.m_14045_(Math.round(flash * fade * 218.0F), 0, 255);
        drawSphere(poseStack.m_85850_(), consumer, 0.82F + easeOut * 5.65F,
                age * 1.7F, 255, 255, 255, firstAlpha);
        poseStack.m_85849_();
        float delayed = smoothStep(Mth.m_14036_((progress - 0.12F) / 0.88F, 0.0F, 1.0F));
        if (delayed > 0.001F) {
            poseStack.m_85836_();
            poseStack.m_252781_(Axis.f_252403_.m_252961_(age * 0.041F));
            int secondAlpha = Mth.m_14045_(Math.round((1.0F - delayed) * 142.0F), 0, 255);
            drawSphere(poseStack.m_85850_(), consumer, 1.05F + delayed * 7.30F,
                    -age * 1.2F, 255, 255, 255, secondAlpha);
            poseStack.m_85849_();
        }
        drawBlastRays(poseStack.m_85850_(), consumer, progress, easeOut, flash * fade);
    }

    /**
     * Spreads 24 rays over a sphere by stepping y evenly from near +1 to near -1 and turning each
     * ray by the golden angle, giving a near-even spread. Each ray is drawn as two crossed ribbons
     * so it stays visible from any side, and ribbons narrow as progress grows.
     */
    private static void drawBlastRays(PoseStack.Pose pose, VertexConsumer consumer,
            float progress, float easeOut, float visibility) {
        int rayCount = 24;
        int alpha = Mth.m_14045_(Math.round(visibility * 238.0F), 0, 255);
        float inner = 0.28F + easeOut * 1.75F;
        float outer = 1.45F + easeOut * 7.85F;
        float width = 0.24F * (1.0F - progress) + 0.035F;
        float goldenAngle = (float) (Math.PI * (3.0D - Math.sqrt(5.0D)));
        for (int index = 0; index < rayCount; index++) {
            float y = 1.0F - (index + 0.5F) * 2.0F / rayCount;
            float radial = Mth.m_14116_(Math.max(0.0F, 1.0F - y * y));
            float angle = index * goldenAngle;
            Vector3f direction = new Vector3f(Mth.m_14089_(angle) * radial, y,
                    Mth.m_14031_(angle) * radial).normalize();
            // Near-vertical rays cross with the X axis instead of Y so the cross product never
            // comes out near zero.
            Vector3f reference = Math.abs(direction.y) > 0.88F
                    ? new Vector3f(1.0F, 0.0F, 0.0F)
                    : new Vector3f(0.0F, 1.0F, 0.0F);
            Vector3f sideA = direction.cross(reference, new Vector3f()).normalize().mul(width);
            Vector3f sideB = direction.cross(sideA, new Vector3f()).normalize().mul(width);
            drawRayRibbon(pose, consumer, direction, sideA, inner, outer, alpha);
            drawRayRibbon(pose, consumer, direction, sideB, inner, outer, alpha);
        }
    }

    /**
     * Draws one tapering quad from the inner to the outer radius; the outer edge is 28% of the
     * inner width.
     */
    private static void drawRayRibbon(PoseStack.Pose pose, VertexConsumer consumer,
            Vector3f direction, Vector3f side, float inner, float outer, int alpha) {
        Vector3f innerCenter = new Vector3f(direction).mul(inner);
        Vector3f outerCenter = new Vector3f(direction).mul(outer);
        Vector3f outerSide = new Vector3f(side).mul(0.28F);
        rayVertex(pose, consumer, new Vector3f(innerCenter).sub(side), 0.0F, 0.0F, direction, alpha);
        rayVertex(pose, consumer, new Vector3f(outerCenter).sub(outerSide), 0.0F, 1.0F, direction, alpha);
        rayVertex(pose, consumer, new Vector3f(outerCenter).add(outerSide), 1.0F, 1.0F, direction, alpha);
        rayVertex(pose, consumer, new Vector3f(innerCenter).add(side), 1.0F, 0.0F, direction, alpha);
    }

    private static void rayVertex(PoseStack.Pose pose, VertexConsumer consumer, Vector3f position,
            float u, float v, Vector3f normal, int alpha) {
        consumer.m_252986_(pose.m_252922_(), position.x, position.y, position.z)
                .m_6122_(255, 255, 255, alpha).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(pose.m_252943_(), normal.x, normal.y, normal.z).m_5752_();
    }

    /**
     * Builds a 14 by 24 latitude-longitude sphere from quads, scrolling U with time so the texture
     * appears to flow around it.
     */
    private static void drawSphere(PoseStack.Pose pose, VertexConsumer consumer, float radius, float time,
            int red, int green, int blue, int alpha) {
        int latitudeSegments = 14;
        int longitudeSegments = 24;
        float scroll = time * 0.0045F;
        for (int latitude = 0; latitude < latitudeSegments; latitude++) {
            float v0 = latitude / (float) latitudeSegments;
            float v1 = (latitude + 1) / (float) latitudeSegments;
            double phi0 = -Math.PI / 2.0D + Math.PI * v0;
            double phi1 = -Math.PI / 2.0D + Math.PI * v1;
            for (int longitude = 0; longitude < longitudeSegments; longitude++) {
                float u0 = longitude / (float) longitudeSegments + scroll;
                float u1 = (longitude + 1) / (float) longitudeSegments + scroll;
                double theta0 = 6.2831855F * longitude / longitudeSegments;
                double theta1 = 6.2831855F * (longitude + 1) / longitudeSegments;
                sphereVertex(pose, consumer, radius, phi0, theta0, u0, v0, red, green, blue, alpha);
                sphereVertex(pose, consumer, radius, phi0, theta1, u1, v0, red, green, blue, alpha);
                sphereVertex(pose, consumer, radius, phi1, theta1, u1, v1, red, green, blue, alpha);
                sphereVertex(pose, consumer, radius, phi1, theta0, u0, v1, red, green, blue, alpha);
            }
        }
    }

    private static void sphereVertex(PoseStack.Pose pose, VertexConsumer consumer, float radius,
            double phi, double theta, float u, float v, int red, int green, int blue, int alpha) {
        float cosPhi = (float) Math.cos(phi);
        float x = cosPhi * (float) Math.cos(theta);
        float y = (float) Math.sin(phi);
        float z = cosPhi * (float) Math.sin(theta);
        consumer.m_252986_(pose.m_252922_(), x * radius, y * radius, z * radius)
                .m_6122_(red, green, blue, alpha).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(pose.m_252943_(), x, y, z).m_5752_();
    }

    /**
     * Builds a torus from 40 by 5 quads; the phase rotates it and shifts U, and a 5.5% three-lobed
     * sine wobble in the major radius keeps the ring from looking perfectly round.
     */
    private static void drawTorus(PoseStack.Pose pose, VertexConsumer consumer, float majorRadius, float tubeRadius, float phase, int red, int green, int blue, float alpha) {
        int majorSegments = 40;
        int tubeSegments = 5;
        int packedAlpha = Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255);
        for (int major = 0; major < majorSegments; major++) {
            float u0 = major / (float) majorSegments;
            float u1 = (major + 1) / (float) majorSegments;
            float angle0 = 6.2831855F * u0 + phase;
            float angle1 = 6.2831855F * u1 + phase;
            float irregular0 = 1.0F + 0.055F * Mth.m_14031_(angle0 * 3.0F + phase * 4.0F);
            float irregular1 = 1.0F + 0.055F * Mth.m_14031_(angle1 * 3.0F + phase * 4.0F);
            for (int tube = 0; tube < tubeSegments; tube++) {
                float v0 = tube / (float) tubeSegments;
                float v1 = (tube + 1) / (float) tubeSegments;
                float tube0 = 6.2831855F * v0;
                float tube1 = 6.2831855F * v1;
                torusVertex(pose, consumer, majorRadius * irregular0, tubeRadius, angle0, tube0, u0 + phase * 0.02F, v0, red, green, blue, packedAlpha);
                torusVertex(pose, consumer, majorRadius * irregular1, tubeRadius, angle1, tube0, u1 + phase * 0.02F, v0, red, green, blue, packedAlpha);
                torusVertex(pose, consumer, majorRadius * irregular1, tubeRadius, angle1, tube1, u1 + phase * 0.02F, v1, red, green, blue, packedAlpha);
                torusVertex(pose, consumer, majorRadius * irregular0, tubeRadius, angle0, tube1, u0 + phase * 0.02F, v1, red, green, blue, packedAlpha);
            }
        }
    }

    /**
     * Places a point on the tube circle around the major circle and uses the tube's outward
     * direction as the normal.
     */
    private static void torusVertex(PoseStack.Pose pose, VertexConsumer consumer, float majorRadius, float tubeRadius, float majorAngle, float tubeAngle, float u, float v, int red, int green, int blue, int alpha) {
        float cosMajor = Mth.m_14089_(majorAngle), sinMajor = Mth.m_14031_(majorAngle);
        float cosTube = Mth.m_14089_(tubeAngle), sinTube = Mth.m_14031_(tubeAngle);
        float radial = majorRadius + tubeRadius * cosTube;
        float x = radial * cosMajor;
        float y = tubeRadius * sinTube;
        float z = radial * sinMajor;
        Vector3f normal = new Vector3f(cosTube * cosMajor, sinTube, cosTube * sinMajor);
        consumer.m_252986_(pose.m_252922_(), x, y, z).m_6122_(red, green, blue, alpha)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(pose.m_252943_(), normal.x, normal.y, normal.z).m_5752_();
    }

    /**
     * Read-only copy of one field's state handed out by fieldFor, with position already
     * interpolated for the current tick.
     */
    public record FieldSnapshot(int phase, int targetCount, boolean relocationAvailable, int age,
                                Vec3 position, Vec3 origin, int[] targetEntityIds,
                                int[] targetCompression) {
    }

    /**
     * Mutable client record of one field, updated in place by payloads and read by every render
     * and query method.
     */
    private static final class ActiveHole {
        private final UUID fieldId;
        private final UUID ownerUuid;
        /**
         * Position and previousPosition hold the latest payload position and where the hole was
         * drawn when it arrived, so renderPosition can glide between them.
         */
        private Vec3 position;
        private Vec3 previousPosition;
        private long positionUpdateTick;
        private Vec3 origin;
        private Vec3 moveFrom;
        private Vec3 moveTo;
        /**
         * Relocation start age from the payload; -1 means no relocation, which sends
         * renderPosition to the plain update glide.
         */
        private int moveStartAge = -1;
        private long startTick;
        private final int duration;
        private final int ownerId;
        private int phase;
        private int targetCount;
        private boolean relocationAvailable;
        private int revision;
        private int[] targetEntityIds = new int[0];
        private int[] targetCompression = new int[0];

        private ActiveHole(UUID fieldId, UUID ownerUuid, Vec3 position, long startTick, int duration, int ownerId) {
            this.fieldId = fieldId;
            this.ownerUuid = ownerUuid;
            this.position = position;
            this.previousPosition = position;
            this.positionUpdateTick = startTick;
            this.origin = position;
            this.moveFrom = position;
            this.moveTo = position;
            this.startTick = startTick;
            this.duration = duration;
            this.ownerId = ownerId;
        }

        /**
         * Ignores payloads older than the current revision, then rebuilds state from the payload.
         * previousPosition is captured from the current drawn position first so the hole glides
         * instead of jumping. The start tick subtracts both the payload age and the transit time,
         * clamped at zero: with client time 1000, server time 995 and age 20, it becomes 975.
         * Target arrays are cloned so the hole owns its copies.
         */
        private void update(GravityWellStatePayload payload, long clientTime) {
            if (payload.revision() < revision) return;
            revision = payload.revision();
            previousPosition = renderPosition(clientTime);
            position = payload.position();
            positionUpdateTick = clientTime;
            long transitTicks = Math.max(0L, clientTime - payload.serverGameTime());
            startTick = clientTime - payload.age() - transitTicks;
            origin = payload.origin();
            moveFrom = payload.moveFrom();
            moveTo = payload.moveTo();
            moveStartAge = payload.moveStartAge();
            phase = payload.phase();
            targetCount = payload.targetCount();
            relocationAvailable = payload.relocationAvailable();
            targetEntityIds = payload.targetEntityIds().clone();
            targetCompression = payload.targetCompression().clone();
        }

        /**
         * During a relocation and for 8 ticks after its start age, position follows
         * GravitonBalance's progress from moveFrom to moveTo on whole-tick age. Otherwise it
         * blends from previousPosition to position over 4 ticks after the last update, then holds
         * at position.
         */
        private Vec3 renderPosition(double clientTime) {
            double predictedAge = clientTime - startTick;
            if (moveStartAge >= 0 && predictedAge <= moveStartAge + 8) {
                return moveFrom.m_165921_(moveTo, GravitonBalance.relocationProgress(
                        (int) Math.floor(predictedAge), moveStartAge));
            }
            double progress = Mth.m_14008_((clientTime - positionUpdateTick)
                    / 4.0D, 0.0D, 1.0D);
            return previousPosition.m_165921_(position, progress);
        }
    }
    /**
     * Screen-space lens inputs produced by project; distanceSqr orders lenses nearest first.
     */
    private record ProjectedHole(float x, float y, float radius, float strength, double distanceSqr,
                                 float coreStrength, float shapeX, float shapeY, int priority) {
    }

    private record PreviewDestination(Vec3 position, boolean valid) {
    }

    /**
     * Screen-space wake strip with both endpoints in 0..1 coordinates; distanceSqr orders wakes
     * nearest first.
     */
    private record ProjectedWake(float topX, float topY, float bottomX, float bottomY, float width,
                                 float strength, double distanceSqr) {
    }

    private record ScreenPoint(float x, float y, float clipW, double distanceSqr) {
    }
}
