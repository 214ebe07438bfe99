/*
 * Client-side prediction and rendering of the eye laser fired by players who wear the full set.
 * Server `BeamState` packets and local key input add or remove entity ids in the active set.
 * `clientTick` predicts the local player's energy, recharge and focus, and fades a glow envelope
 * for each wearer. At the `AFTER_LEVEL` render stage, each active wearer gets a beam path built
 * from block and entity ray tests. The path starts at eye points captured during the model render,
 * or at estimated ones, and is drawn as a glow pass, then a core pass, then impact effects. A
 * change of level clears all of this state, and the same predicted values drive the first-person
 * reticle.
 */
package dev.mexer.ivorytyrant.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mexer.ivorytyrant.IvoryAbilities;
import dev.mexer.ivorytyrant.IvoryNetwork;
import dev.mexer.ivorytyrant.JudgeBeamEnvelope;
import dev.mexer.ivorytyrant.JudgeBeamSurface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class ClientLaserState {
    /**
     * The glow pass draws with this translucent emissive type and the core pass with the cutout
     * type below, and the glow pass is always drawn first.
     */
    private static final RenderType LASER_GLOW_RENDER_TYPE = RenderType.entityTranslucentEmissive(IvoryTexture.LASER_ID, false);
    private static final RenderType LASER_CORE_RENDER_TYPE = RenderType.entityCutoutNoCull(IvoryTexture.LASER_ID, false);
    /**
     * Upper bound for predicted energy, used by the clamp in `accept` and by
     * `localEnergyFraction`.
     */
    private static final int MAX_ENERGY = 6000;

    /**
     * Ids of entities currently firing, filled by server packets and local input; `renderLevel`
     * does nothing while it is empty.
     */
    private static final Set<Integer> ACTIVE = new HashSet<>();
    /**
     * World-space eye points written during the model render, stamped with the game time so that
     * `calculateBeamPath` can reject stale entries.
     */
    private static final Map<Integer, EyeOrigins> RENDERED_EYES = new HashMap<>();
    /** Eye and focus fades per beam wearer; an entry is dropped once its eyes are dark. */
    private static final Map<Integer, JudgeBeamEnvelope> ENVELOPES = new HashMap<>();
    /**
     * Compared by identity each tick, so that switching or leaving a world wipes all per-world
     * state.
     */
    private static ClientLevel knownLevel;

    private static int localEnergy = MAX_ENERGY;
    private static int localRechargeDelayTicks;
    private static int localRechargeProgressTicks;
    private static int localFocusTicks;
    /**
     * 0 means no target, 1 a target and 2 a boss target, as read by `hasLocalTarget` and
     * `hasLocalBossTarget`; only packets ever set it nonzero.
     */
    private static int localTargetKind;

    private ClientLaserState() {
    }

    /**
     * Every packet updates the active flag for its entity, but energy, focus and target kind are
     * overwritten only for the local player and are clamped; for example, a focus of 75 becomes
     * 60. Recharge delay and progress stay purely predicted.
     */
    public static void accept(IvoryNetwork.BeamState state) {
        Minecraft minecraft = Minecraft.getInstance();
        if (state.active()) {
            ACTIVE.add(state.entityId());
        } else {
            ACTIVE.remove(state.entityId());
        }

        if (minecraft.player != null && minecraft.player.getId() == state.entityId()) {
            localEnergy = Mth.clamp(state.energy(), 0, MAX_ENERGY);
            localFocusTicks = Mth.clamp(state.focusTicks(), 0, 60);
            localTargetKind = Mth.clamp(state.targetKind(), 0, 2);
        }
    }

    public static boolean isActive(int entityId) {
        return ACTIVE.contains(entityId);
    }

    /** Eye glow of a beam wearer, 0 dark to 1 fully lit, eased between ticks. */
    public static float eyeIntensity(int entityId, float partial) {
        // A wearer without an envelope, either never active or already faded to dark and dropped,
        // reads as fully dark.
        JudgeBeamEnvelope envelope = ENVELOPES.get(entityId);
        return envelope == null ? 0.0f : envelope.eyes(partial);
    }

    /** Focus glow of a beam wearer: 0 below focus stage 2, 0.5 at stage 2 and 1 at stage 3. */
    public static float focusIntensity(int entityId, float partial) {
        JudgeBeamEnvelope envelope = ENVELOPES.get(entityId);
        return envelope == null ? 0.0f : envelope.focus(partial);
    }

    /**
     * For example, 3000 energy gives 0.5.
     */
    public static float localEnergyFraction() {
        return Mth.clamp(localEnergy / (float) MAX_ENERGY, 0.0f, 1.0f);
    }

    /**
     * Focus saturates at 60 ticks, so 30 ticks gives 0.5.
     */
    public static float localFocusFraction() {
        return Mth.clamp(localFocusTicks / 60.0f, 0.0f, 1.0f);
    }

    /**
     * Without a target the stage is 0 whatever the focus ticks are. Otherwise it is 1 below 20
     * ticks, 2 from 20 to 59 and 3 at 60; for example, 45 ticks gives stage 2.
     */
    public static int localFocusStage() {
        if (localTargetKind == 0) {
            return 0;
        }
        if (localFocusTicks >= 60) {
            return 3;
        }
        if (localFocusTicks >= 20) {
            return 2;
        }
        return 1;
    }

    /**
     * Doubles the per-pulse damage for the current stage and rounds it. The boss flag matters only
     * at stage 3, and stage 0 yields 0.
     */
    public static int localDamagePerSecond() {
        return switch (localFocusStage()) {
            case 1 -> Math.round(IvoryAbilities.initialDamagePerPulse() * 2.0f);
            case 2 -> Math.round(IvoryAbilities.focusedDamagePerPulse() * 2.0f);
            case 3 -> Math.round(IvoryAbilities.maximumDamagePerPulse(localTargetKind == 2) * 2.0f);
            default -> 0;
        };
    }

    public static boolean hasLocalTarget() {
        return localTargetKind != 0;
    }

    public static boolean hasLocalBossTarget() {
        return localTargetKind == 2;
    }

    public static int localRechargeDelayTicks() {
        return Math.max(0, localRechargeDelayTicks);
    }

    /**
     * Expects the pose stack to be at the entity's model transform. The push/pop keeps the head
     * transform from leaking back to the caller.
     */
    public static void captureRenderedEyes(int entityId, PoseStack poseStack, ModelPart head) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        poseStack.pushPose();
        head.translateAndRotate(poseStack);
        // The render pose is relative to the camera, so the camera position is added back to reach
        // world space.
        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        // Eye positions in head model units (pixels)
        Vec3 leftEye = modelPointToWorld(poseStack, -2.011f, -4.461f, -5.105f, camera);
        Vec3 rightEye = modelPointToWorld(poseStack, 2.011f, -4.461f, -5.105f, camera);
        poseStack.popPose();
        RENDERED_EYES.put(
                entityId,
                new EyeOrigins(
                        leftEye,
                        rightEye,
                        minecraft.level.getGameTime()
                )
        );
    }

    /**
     * Divides pixel units by 16 to get blocks, applies the current pose, then shifts by the
     * camera. For example, x = -2.011 becomes about -0.126 before the pose is applied.
     */
    private static Vec3 modelPointToWorld(PoseStack poseStack, float x, float y, float z, Vec3 camera) {
        Vector3f point = new Vector3f(x / 16.0f, y / 16.0f, z / 16.0f);
        poseStack.last().pose().transformPosition(point);
        return new Vec3(
                point.x() + camera.x,
                point.y() + camera.y,
                point.z() + camera.z
        );
    }

    /**
     * Gives instant local feedback before the server answers: pressing starts the beam only with
     * energy left and the full set worn, and any other case stops it.
     */
    public static void localInputChanged(boolean down) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        if (down && localEnergy > 0 && IvoryAbilities.hasFullSet(minecraft.player)) {
            ACTIVE.add(minecraft.player.getId());
        } else {
            ACTIVE.remove(minecraft.player.getId());
        }
    }

    public static void clientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        // Also fires on the first tick after entering a world or on leaving one, since null counts
        // as a different level.
        if (minecraft.level != knownLevel) {
            ACTIVE.clear();
            RENDERED_EYES.clear();
            ENVELOPES.clear();
            knownLevel = minecraft.level;
            localEnergy = MAX_ENERGY;
            localRechargeDelayTicks = 0;
            localRechargeProgressTicks = 0;
            localFocusTicks = 0;
            localTargetKind = 0;
        }
        // Envelopes are ticked before the player check, so other wearers keep fading even when
        // there is no local player.
        tickEnvelopes(minecraft);
        if (minecraft.player == null) {
            return;
        }

        // While firing, energy drains, the recharge delay restarts at full and focus climbs one
        // tick at a time with a target or falls by two without one.
        if (ACTIVE.contains(minecraft.player.getId())) {
            localEnergy = Math.max(0, localEnergy - IvoryAbilities.laserDrainPerTick());
            localRechargeDelayTicks = IvoryAbilities.laserRechargeDelayTicks();
            localRechargeProgressTicks = 0;
            if (localTargetKind != 0) {
                localFocusTicks = Math.min(60, localFocusTicks + 1);
            } else {
                localFocusTicks = Math.max(0, localFocusTicks - 2);
            }
        } else if (localEnergy < MAX_ENERGY && localRechargeDelayTicks > 0) {
            localRechargeDelayTicks--;
            localTargetKind = 0;
            localFocusTicks = Math.max(0, localFocusTicks - 2);
        } else if (localEnergy < MAX_ENERGY) {
            // Energy returns in steps every third tick, capped at the maximum. In every idle
            // branch the target is cleared and focus decays by 2, so a full 60 falls to 0 in 30
            // ticks.
            localRechargeProgressTicks++;
            localTargetKind = 0;
            localFocusTicks = Math.max(0, localFocusTicks - 2);
            if (localRechargeProgressTicks >= 3) {
                localRechargeProgressTicks = 0;
                localEnergy = Math.min(MAX_ENERGY, localEnergy + IvoryAbilities.laserRechargePerInterval());
            }
        } else {
            localRechargeDelayTicks = 0;
            localRechargeProgressTicks = 0;
            localTargetKind = 0;
            localFocusTicks = Math.max(0, localFocusTicks - 2);
        }
    }

    /**
     * Every active wearer gets an envelope. Focus stages are known only for the local player, so
     * other wearers' envelopes are ticked at stage 0.
     */
    private static void tickEnvelopes(Minecraft minecraft) {
        // Envelopes are created before the tick pass below, so a wearer who has just become active
        // is ticked in the same client tick.
        for (Integer id : ACTIVE) {
            ENVELOPES.computeIfAbsent(id, ignored -> new JudgeBeamEnvelope());
        }
        // Ticks and prunes in one pass: an inactive wearer keeps its envelope while it fades out
        // and loses it only once the eyes are dark.
        ENVELOPES.entrySet().removeIf(entry -> {
            boolean active = ACTIVE.contains(entry.getKey());
            boolean local = minecraft.player != null && minecraft.player.getId() == entry.getKey();
            entry.getValue().tick(active, local ? localFocusStage() : 0);
            return !active && entry.getValue().dark();
        });
    }

    @SubscribeEvent
    public static void renderLevel(RenderLevelStageEvent event) {
        // Draws once per frame, after the level is done, and skips all work when nobody is firing.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || ACTIVE.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        float partialTick = event.getPartialTick();
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // A brightness pulse between 0.88 and 1.12, with a period of about 7 ticks, smoothed by
        // the partial tick.
        double pulse = 1.0 + Math.sin((minecraft.level.getGameTime() + partialTick) * 0.9) * 0.12;

        List<BeamPath> paths = new ArrayList<>();
        List<JudgeImpactEffects.Contact> contacts = new ArrayList<>();
        // Iterates a snapshot of the active ids.
        for (Integer id : Set.copyOf(ACTIVE)) {
            Entity entity = minecraft.level.getEntity(id);
            // Ids of unloaded entities come back as null and fail the pattern, like dead players
            // or players lacking the full set.
            if (!(entity instanceof Player player) || !player.isAlive() || !IvoryAbilities.hasFullSet(player)) {
                continue;
            }
            BeamPath path = calculateBeamPath(player, partialTick, event.getCamera());
            paths.add(path);
            // Each beam that hits leaves a steady heat mark, its strength mapped from the focus
            // stage as the impact pulses map it; the stage is known only for the local player.
            if (path.hit) {
                int stage = player == minecraft.player ? localFocusStage() : 0;
                // Strength (stage - 1) * 0.5 gives 1.0 at stage 3, 0.5 at stage 2, 0 at stage 1
                // and -0.5 for the stage 0 used by other players.
                contacts.add(new JudgeImpactEffects.Contact(path.end, path.normal, (stage - 1) * 0.5F));
            }
        }
        // Returns before touching the pose stack when no active id belonged to a drawable player.
        if (paths.isEmpty()) {
            return;
        }

        // The event's pose already carries the view rotation; the negated camera offset is applied
        // so world-space vertices can be passed directly; finally ensures the pose is popped even
        // if a pass throws.
        poseStack.pushPose();
        try {
            poseStack.translate(-camera.x, -camera.y, -camera.z);
            // Glow first, then core; each pass flushes its own render type before the next one
            // starts.
            renderPass(paths, camera, event.getCamera(), pulse, false, poseStack, buffers);
            renderPass(paths, camera, event.getCamera(), pulse, true, poseStack, buffers);
            JudgeImpactEffects.render(contacts, partialTick, poseStack, buffers);
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * The local first-person beam is drawn only as a camera-facing square at its impact point, and
     * only when it hit something. Every other beam is drawn as two lasers from the eyes to the
     * shared end point.
     */
    private static void renderPass(
            List<BeamPath> paths,
            Vec3 camera,
            Camera renderCamera,
            double pulse,
            boolean core,
            PoseStack poseStack,
            MultiBufferSource.BufferSource buffers
    ) {
        RenderType type = core ? LASER_CORE_RENDER_TYPE : LASER_GLOW_RENDER_TYPE;
        VertexConsumer vertices = buffers.getBuffer(type);
        for (BeamPath path : paths) {
            if (path.firstPersonLocal) {
                if (!path.hit) {
                    continue;
                }
                // The impact square is built from the camera's own left and up axes, so it always
                // faces the viewer.
                Vector3f cameraLeft = renderCamera.getLeftVector();
                Vector3f cameraUp = renderCamera.getUpVector();
                Vec3 left = new Vec3(cameraLeft.x(), cameraLeft.y(), cameraLeft.z()).normalize();
                Vec3 up = new Vec3(cameraUp.x(), cameraUp.y(), cameraUp.z()).normalize();
                drawImpact(path.end, left, up, pulse, core, poseStack, vertices);
                continue;
            }

            drawLaser(path.leftEye, path.end, camera, pulse, core, poseStack, vertices);
            drawLaser(path.rightEye, path.end, camera, pulse, core, poseStack, vertices);
        }
        buffers.endBatch(type);
    }

    /**
     * The first-person local ray runs from the camera along its look vector; other rays run from
     * the player's interpolated eye along its view vector. The beam ends at the nearest hostile
     * living entity before the first solid block, or at the block, or at full range.
     */
    private static BeamPath calculateBeamPath(Player player, float partialTick, Camera renderCamera) {
        Minecraft minecraft = Minecraft.getInstance();
        boolean firstPersonLocal = player == minecraft.player && minecraft.options.getCameraType().isFirstPerson();
        Vec3 forward;
        Vec3 rayOrigin;
        Vec3 firstPersonUp = null;
        Vec3 firstPersonLeft = null;
        if (firstPersonLocal) {
            Vector3f cameraForward = renderCamera.getLookVector();
            Vector3f cameraUp = renderCamera.getUpVector();
            Vector3f cameraLeft = renderCamera.getLeftVector();
            forward = new Vec3(cameraForward.x(), cameraForward.y(), cameraForward.z()).normalize();
            firstPersonUp = new Vec3(cameraUp.x(), cameraUp.y(), cameraUp.z()).normalize();
            firstPersonLeft = new Vec3(cameraLeft.x(), cameraLeft.y(), cameraLeft.z()).normalize();
            rayOrigin = renderCamera.getPosition();
        } else {
            forward = player.getViewVector(partialTick).normalize();
            rayOrigin = player.getEyePosition(partialTick);
        }

        EyeOrigins renderedEyes = RENDERED_EYES.get(player.getId());
        // Captured eyes count only when they were recorded this game tick or the one before.
        boolean fresh = renderedEyes != null && player.level().getGameTime() - renderedEyes.gameTime <= 1L;
        Vec3 leftEye;
        Vec3 rightEye;
        if (firstPersonLocal) {
            // A small point pair 0.68 blocks ahead of the camera, slightly below centre and 0.026
            // to each side.
            Vec3 visibleStart = rayOrigin.add(forward.scale(0.68)).subtract(firstPersonUp.scale(0.012));
            leftEye = visibleStart.add(firstPersonLeft.scale(0.026));
            rightEye = visibleStart.subtract(firstPersonLeft.scale(0.026));
        } else if (fresh) {
            leftEye = renderedEyes.left;
            rightEye = renderedEyes.right;
        } else {
            // Fallback estimate: `side` = forward × up, with the eye centre 0.319 ahead and 0.159
            // up, and each eye 0.126 to either side of it.
            Vec3 up = player.getUpVector(partialTick).normalize();
            Vec3 side = forward.cross(up).normalize();
            Vec3 eyeCenter = player.getEyePosition(partialTick)
                    .add(forward.scale(0.319))
                    .add(up.scale(0.159));
            leftEye = eyeCenter.subtract(side.scale(0.126));
            rightEye = eyeCenter.add(side.scale(0.126));
        }
        Vec3 maximumEnd = rayOrigin.add(forward.scale(IvoryAbilities.laserRange()));
        BlockHitResult blockHit = player.level().clip(new ClipContext(
                rayOrigin,
                maximumEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        // On a miss the block end is the point at full laser range.
        Vec3 blockEnd = blockHit.getType() == HitResult.Type.MISS ? maximumEnd : blockHit.getLocation();
        AABB search = player.getBoundingBox()
                .expandTowards(forward.scale(IvoryAbilities.laserRange()))
                .inflate(1.0);
        // The distance limit is the squared length to the block end, so entities behind the struck
        // block are ignored. The search box covers the whole ray path plus one block of margin.
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(
                player,
                rayOrigin,
                blockEnd,
                search,
                entity -> entity instanceof LivingEntity living
                        && entity != player
                        && living.isAlive()
                        && !living.isAlliedTo(player),
                rayOrigin.distanceToSqr(blockEnd)
        );
        Vec3 end = entityHit == null ? blockEnd : entityHit.getLocation();
        // True if either an entity or a block was struck; a full-range miss leaves `hit` false.
        boolean hit = entityHit != null || blockHit.getType() != HitResult.Type.MISS;
        // The normal of the surface hit: the struck face of the entity's box, or of the block.
        Vec3 normal = entityHit != null
                ? JudgeBeamSurface.entity(entityHit.getEntity().getBoundingBox(), rayOrigin, blockEnd, end).normal()
                : Vec3.atLowerCornerOf(blockHit.getDirection().getNormal());
        return new BeamPath(leftEye, rightEye, end, firstPersonLocal, hit, normal);
    }

    private static void drawImpact(
            Vec3 center,
            Vec3 left,
            Vec3 up,
            double pulse,
            boolean shaderSafeCore,
            PoseStack poseStack,
            VertexConsumer vertices
    ) {
        // Half sizes are equal, so the impact is a square: 0.055 for the core and 0.105 for the
        // glow, times the pulse. For example, a pulse of 1.12 gives a glow square 0.2352 blocks
        // wide.
        double halfHeight = (shaderSafeCore ? 0.055 : 0.105) * pulse;
        double halfWidth = (shaderSafeCore ? 0.055 : 0.105) * pulse;
        Vec3 start = center.subtract(up.scale(halfHeight));
        Vec3 end = center.add(up.scale(halfHeight));
        ribbon(
                start,
                end,
                left.scale(halfWidth),
                poseStack,
                vertices,
                255,
                shaderSafeCore ? 210 : 24,
                shaderSafeCore ? 190 : 20,
                shaderSafeCore ? 255 : 165
        );
    }

    /**
     * Beams shorter than 0.08 blocks are skipped. `side` is perpendicular both to the beam and to
     * the view line from its midpoint, so the first ribbon faces the camera. World up, and then
     * the x axis, are used in turn when the beam points straight at the camera.
     */
    private static void drawLaser(
            Vec3 start,
            Vec3 end,
            Vec3 camera,
            double pulse,
            boolean shaderSafeCore,
            PoseStack poseStack,
            VertexConsumer vertices
    ) {
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        if (length < 0.08) {
            return;
        }
        Vec3 direction = delta.scale(1.0 / length);
        Vec3 midpoint = start.add(end).scale(0.5);
        Vec3 towardCamera = camera.subtract(midpoint);
        Vec3 side = direction.cross(towardCamera);
        if (side.lengthSqr() < 1.0e-6) {
            side = direction.cross(new Vec3(0.0, 1.0, 0.0));
        }
        if (side.lengthSqr() < 1.0e-6) {
            side = direction.cross(new Vec3(1.0, 0.0, 0.0));
        }
        side = side.normalize();
        Vec3 cross = direction.cross(side).normalize();

        // The core pass draws one camera-facing ribbon of half-width 0.052 and a 0.15-block flare
        // centred on the end point.
        if (shaderSafeCore) {
            ribbon(start, end, side.scale(0.052 * pulse), poseStack, vertices, 255, 255, 255, 255);
            Vec3 flareStart = end.subtract(direction.scale(0.075));
            Vec3 flareEnd = end.add(direction.scale(0.075));
            ribbon(flareStart, flareEnd, side.scale(0.078 * pulse), poseStack, vertices, 255, 72, 48, 255);
            return;
        }

        // The glow pass draws crossed ribbons on the side and cross axes, each with an outer and
        // an inner width, plus a crossed flare 0.2 blocks long at the end.
        double outer = 0.072 * pulse;
        double core = 0.026 * pulse;
        ribbon(start, end, side.scale(outer), poseStack, vertices, 255, 16, 20, 150);
        ribbon(start, end, cross.scale(outer), poseStack, vertices, 255, 16, 20, 150);
        ribbon(start, end, side.scale(core), poseStack, vertices, 255, 225, 215, 255);
        ribbon(start, end, cross.scale(core), poseStack, vertices, 255, 225, 215, 255);

        Vec3 flareStart = end.subtract(direction.scale(0.10));
        Vec3 flareEnd = end.add(direction.scale(0.10));
        ribbon(flareStart, flareEnd, side.scale(0.13 * pulse), poseStack, vertices, 255, 24, 24, 190);
        ribbon(flareStart, flareEnd, cross.scale(0.13 * pulse), poseStack, vertices, 255, 24, 24, 190);
    }

    /**
     * Emits one quad spanning start to end, widened by +/- offset. The u coordinate repeats twice
     * per block and never less than once, so a 5-block ribbon gets u from 0 to 10. The normal is
     * perpendicular to both the length and the width.
     */
    private static void ribbon(
            Vec3 start,
            Vec3 end,
            Vec3 offset,
            PoseStack poseStack,
            VertexConsumer vertices,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        Vec3 forward = end.subtract(start).normalize();
        Vec3 normal = forward.cross(offset.normalize()).normalize();
        float repeat = (float) Math.max(1.0, start.distanceTo(end) * 2.0);
        vertex(vertices, poseStack, start.subtract(offset), 0.0f, 0.0f, red, green, blue, alpha, normal);
        vertex(vertices, poseStack, start.add(offset), 0.0f, 1.0f, red, green, blue, alpha, normal);
        vertex(vertices, poseStack, end.add(offset), repeat, 1.0f, red, green, blue, alpha, normal);
        vertex(vertices, poseStack, end.subtract(offset), repeat, 0.0f, red, green, blue, alpha, normal);
    }

    private static void vertex(
            VertexConsumer vertices,
            PoseStack poseStack,
            Vec3 position,
            float u,
            float v,
            int red,
            int green,
            int blue,
            int alpha,
            Vec3 normal
    ) {
        // Each vertex uses the same last pose for its position and its normal, and its light and
        // overlay values are fixed.
        vertices.addVertex(poseStack.last(), (float) position.x, (float) position.y, (float) position.z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF00000)
                .setNormal(poseStack.last(), (float) normal.x, (float) normal.y, (float) normal.z);
    }

    /**
     * Reads the level's game time, so it expects a loaded level. The colour toggles every 2 ticks;
     * it is grey without a target and brighter red at stage 3. The bracket radius is 11 without a
     * target, otherwise 10, 9 or 8 for stages 1, 2 and 3.
     */
    public static void drawFirstPersonReticle(GuiGraphics graphics, Minecraft minecraft) {
        int cx = graphics.guiWidth() / 2;
        int cy = graphics.guiHeight() / 2;
        boolean bright = (minecraft.level.getGameTime() / 2L & 1L) == 0L;
        int stage = localFocusStage();
        boolean target = hasLocalTarget();
        int color = !target ? 0xB8A69E9A
                : stage >= 3 ? (bright ? 0xFFFF776D : 0xEFFF3028)
                : (bright ? 0xEFFF5147 : 0xD8D82B24);
        int radius = target ? 10 - Math.min(2, stage - 1) : 11;
        int gap = 4;
        int left = cx - radius;
        int right = cx + radius;
        int top = cy - radius;
        int bottom = cy + radius;

        // Four L-shaped corner brackets made of one-pixel lines, each leg stopping `gap` pixels
        // short of the centre lines. With radius 10, the top-left leg spans from cx-10 to cx-4.
        graphics.fill(left, top, cx - gap, top + 1, color);
        graphics.fill(left, top, left + 1, cy - gap, color);
        graphics.fill(cx + gap, top, right, top + 1, color);
        graphics.fill(right - 1, top, right, cy - gap, color);

        graphics.fill(left, bottom - 1, cx - gap, bottom, color);
        graphics.fill(left, cy + gap, left + 1, bottom, color);
        graphics.fill(cx + gap, bottom - 1, right, bottom, color);
        graphics.fill(right - 1, cy + gap, right, bottom, color);

        // Three 2x2 dots at cx-5, cx and cx+5, placed 2 to 4 pixels above the brackets, lit one
        // per reached stage while there is a target.
        for (int index = 0; index < 3; index++) {
            int dotX = cx - 5 + index * 5;
            int dotColor = target && index < stage ? color : 0x70483D3B;
            graphics.fill(dotX, top - 4, dotX + 2, top - 2, dotColor);
        }
    }

    /**
     * Captured world-space eye points and the game tick they were recorded in.
     */
    private record EyeOrigins(Vec3 left, Vec3 right, long gameTime) {
    }

    /**
     * One beam's drawable data; `normal` is the face normal at the end point, and `hit` tells
     * whether anything was struck.
     */
    private record BeamPath(Vec3 leftEye, Vec3 rightEye, Vec3 end, boolean firstPersonLocal, boolean hit, Vec3 normal) {
    }
}
