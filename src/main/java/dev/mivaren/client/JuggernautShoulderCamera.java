/*
 * Drives an over-the-shoulder third-person camera for the local player while they wear the full
 * set and the local juggernaut state is active. clientTick advances a 0..1 blend by a fixed step
 * each tick. In automatic mode it also forces the third-person-back perspective, remembers the old
 * one, and restores it once the blend has faded out. onComputeFov reads the interpolated blend
 * each frame to move the camera closer and sideways, pull it in against blocks, and turn it toward
 * a point at combat range. It then stores a ray-cast aim point that localAimPoint hands out. All
 * state is static and shared between these calls.
 */
package dev.mivaren.client;

import dev.mivaren.backport.Vectors;
import dev.mivaren.backport.mixin.CameraAccess;
import dev.mivaren.config.ClientConfig;
import dev.mivaren.mechanic.JuggernautCombat;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class JuggernautShoulderCamera {
    /**
     * A step of 0.125 per tick makes a full fade in or out take 8 ticks.
     */
    private static final float TRANSITION_PER_TICK = 0.125F;
    private static final double STANDARD_DISTANCE = 4.0;
    private static final double ZOOM_DISTANCE = 3.15;
    /**
     * Sideways offset in blocks at full blend, along the horizontal shoulder direction.
     */
    private static final double ZOOM_SHOULDER = 1.28;
    private static final double ZOOM_HEIGHT = 0.18;
    /**
     * Kept as a distance in blocks; collisionFraction divides it by the offset length to get a
     * fraction.
     */
    private static final double COLLISION_PADDING = 0.13;
    /**
     * Rate of the exponential ease back out; at a 1/60 s frame each frame closes about 1 -
     * e^(-8/60) ≈ 12.5% of the remaining gap.
     */
    private static final double COLLISION_RECOVERY_SPEED = 8.0;

    /**
     * Perspective to put back; written only when automatic mode takes over the camera.
     */
    private static CameraType previousCameraType = CameraType.FIRST_PERSON;
    /**
     * True while this class has changed the perspective itself and owes a restore.
     */
    private static boolean managed;
    /**
     * Blend at the previous tick; rendering interpolates from this to blend by partial tick.
     */
    private static float previousBlend;
    private static float blend;
    /**
     * Share of the desired camera offset actually used; 1.0 means unobstructed.
     */
    private static double collisionFraction = 1.0;
    /**
     * Zero means no earlier frame, so frameSeconds returns a default step.
     */
    private static long lastCameraUpdateNanos;
    private static Vec3 localAimPoint;

    private JuggernautShoulderCamera() {
    }

    /**
     * Call once per client tick; previousBlend is copied before any change so render interpolation
     * spans exactly one tick.
     */
    public static void clientTick(Minecraft minecraft) {
        previousBlend = blend;
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null) {
            restoreCamera(minecraft);
            return;
        }

        boolean juggernautActive = JuggernautCombat.hasFullSet(player) && ClientJuggernautState.isLocalActive();
        if (juggernautActive) {
            // In manual mode any camera this class took over is handed back, and the blend simply
            // follows whether the player chose third-person back.
            if (!ClientConfig.automaticShoulderCamera()) {
                if (managed) {
                    restoreCamera(minecraft);
                }
                boolean manualShoulderCamera = minecraft.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK;
                blend = manualShoulderCamera ? Math.min(1.0F, blend + TRANSITION_PER_TICK) : Math.max(0.0F, blend - TRANSITION_PER_TICK);
                if (manualShoulderCamera) {
                    BetterThirdPersonCompat.holdAimMode(player);
                }
                return;
            }
            // First active tick in automatic mode: save the current perspective, force
            // third-person back and start the blend from zero.
            if (!managed) {
                previousCameraType = minecraft.f_91066_.m_92176_();
                minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
                managed = true;
                previousBlend = 0.0F;
                blend = 0.0F;
            }
            if (minecraft.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
                BetterThirdPersonCompat.holdAimMode(player);
                blend = Math.min(1.0F, blend + TRANSITION_PER_TICK);
            } else {
                blend = Math.max(0.0F, blend - TRANSITION_PER_TICK);
                collisionFraction = 1.0;
                localAimPoint = null;
            }
            return;
        }

        // Inactive and never took over: pin the blend at zero.
        if (!managed) {
            blend = 0.0F;
            previousBlend = 0.0F;
            return;
        }

        blend = Math.max(0.0F, blend - TRANSITION_PER_TICK);
        // Restore only after the fade-out ends, e.g. 8 ticks of 0.125 from a full blend.
        if (blend <= 0.001F) {
            restoreCamera(minecraft);
        }
    }

    /**
     * Requires the third-person-back view, plus either this class managing the camera or automatic
     * mode being off.
     */
    public static boolean isRenderingShoulder() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ != null
                && minecraft.f_91073_ != null
                && JuggernautCombat.hasFullSet(minecraft.f_91074_)
                && ClientJuggernautState.isLocalActive()
                && (managed || !ClientConfig.automaticShoulderCamera())
                && minecraft.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK;
    }

    private static void restoreCamera(Minecraft minecraft) {
        // The saved perspective is written back only if this class changed it; every other field
        // is reset so the next takeover starts fresh.
        if (managed) {
            minecraft.f_91066_.m_92157_(previousCameraType);
        }
        managed = false;
        previousBlend = 0.0F;
        blend = 0.0F;
        collisionFraction = 1.0;
        lastCameraUpdateNanos = 0L;
        localAimPoint = null;
    }

    /**
     * Lowest priority runs after higher-priority handlers of this event. The FOV value is left
     * unchanged; the event is used as a per-frame point to move the camera.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (!isRenderingShoulder()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Skips frames where the camera is attached to some other entity.
        if (player == null || minecraft.f_91073_ == null || event.getCamera().m_90592_() != player) {
            return;
        }

        float partialTick = (float) event.getPartialTick();
        // Smoothstep of the interpolated blend, e.g. 0.25 gives 0.15625 and 0.5 stays 0.5.
        float progress = smooth(Mth.m_14179_(partialTick, previousBlend, blend));
        Camera camera = event.getCamera();
        // A rotation from the compat source replaces the player's own yaw and pitch. It is applied
        // first so the camera vector read below reflects it.
        BetterThirdPersonCompat.ViewRotation compatRotation = BetterThirdPersonCompat.cameraRotation();
        float yaw = compatRotation == null ? player.m_5675_(partialTick) : compatRotation.yaw();
        float pitch = compatRotation == null ? player.m_5686_(partialTick) : compatRotation.pitch();
        ((CameraAccess) camera).aegis$rotation(yaw, pitch);

        Vec3 eye = player.m_20299_(partialTick);
        Vec3 lookDirection = Vectors.view(pitch, yaw).m_82541_();
        Vec3 cameraLeft = new Vec3(camera.m_252775_());
        // Horizontal, normalized negation of the vector read as cameraLeft, so looking up or down
        // never tilts the shoulder offset.
        Vec3 shoulderDirection = new Vec3(-cameraLeft.f_82479_, 0.0, -cameraLeft.f_82481_).m_82541_();
        // Camera distance goes from 4.0 to 3.15, e.g. 3.575 at progress 0.5.
        double distance = Mth.m_14139_(progress, STANDARD_DISTANCE, ZOOM_DISTANCE);
        // At full progress this is 3.15 blocks back along the look, 1.28 to the shoulder and 0.18
        // up.
        Vec3 offset = lookDirection.m_82490_(-distance)
                .m_82549_(shoulderDirection.m_82490_(ZOOM_SHOULDER * progress))
                .m_82520_(0.0, ZOOM_HEIGHT * progress, 0.0);
        double frameSeconds = frameSeconds();
        double targetCollisionFraction = collisionFraction(player, eye, offset, shoulderDirection);
        // Pull in immediately on collision, ease back out over time.
        if (targetCollisionFraction < collisionFraction) {
            collisionFraction = targetCollisionFraction;
        } else {
            // Frame-time based easing, so recovery speed does not depend on frame rate; the 50 ms
            // cap gives at most 1 - e^-0.4 ≈ 0.33 per frame.
            double recovery = 1.0 - Math.exp(-COLLISION_RECOVERY_SPEED * frameSeconds);
            collisionFraction = Mth.m_14139_(recovery, collisionFraction, targetCollisionFraction);
        }

        Vec3 cameraPosition = eye.m_82549_(offset.m_82490_(collisionFraction));
        // Target sits at combat range straight ahead of the eye. Rotating the offset camera toward
        // it makes the screen centre match what the eye is looking at at that range.
        Vec3 aimPoint = eye.m_82549_(lookDirection.m_82490_(JuggernautCombat.range()));
        Vec3 aimDirection = aimPoint.m_82546_(cameraPosition).m_82541_();
        ((CameraAccess) camera).aegis$position(cameraPosition);
        // Yaw is atan2(-x, z) and pitch is -asin(y). The y value is clamped so float error cannot
        // take asin out of its domain and give NaN.
        float renderedYaw = (float) Math.toDegrees(Math.atan2(-aimDirection.f_82479_, aimDirection.f_82481_));
        float renderedPitch = (float) -Math.toDegrees(Math.asin(Mth.m_14008_(aimDirection.f_82480_, -1.0, 1.0)));
        ((CameraAccess) camera).aegis$rotation(renderedYaw, renderedPitch);
        // Adds the zoom distance plus one block because the camera starts behind the eye.
        updateLocalAimPoint(player, cameraPosition, aimDirection, JuggernautCombat.range() + ZOOM_DISTANCE + 1.0);
    }

    /**
     * Null for any other entity or when the shoulder view is not rendering, so callers must handle
     * null.
     */
    static Vec3 localAimPoint(LivingEntity entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        return isRenderingShoulder() && entity == minecraft.f_91074_ ? localAimPoint : null;
    }

    /**
     * Clips against block collision shapes first, then searches entities only up to that block
     * hit, inside the segment's box grown by 1. An entity hit, when found, wins over the block
     * end.
     */
    private static void updateLocalAimPoint(LocalPlayer player, Vec3 start, Vec3 direction, double range) {
        Vec3 requestedEnd = start.m_82549_(direction.m_82490_(range));
        BlockHitResult blockHit = player.m_9236_().m_45547_(new ClipContext(
                start,
                requestedEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
        Vec3 end = blockHit.m_6662_() == HitResult.Type.MISS ? requestedEnd : blockHit.m_82450_();
        EntityHitResult entityHit = ProjectileUtil.m_37287_(
                player,
                start,
                end,
                new AABB(start, end).m_82400_(1.0),
                entity -> entity instanceof LivingEntity living
                        && entity != player
                        && living.m_6084_()
                        && living.m_6097_()
                        && !living.m_7307_(player),
                start.m_82557_(end));
        localAimPoint = entityHit == null ? end : entityHit.m_82450_();
    }

    /**
     * Wall-clock seconds since the last call, clamped to 0..0.05 so a long pause cannot snap the
     * collision easing; the first call returns 1/60.
     */
    private static double frameSeconds() {
        long now = System.nanoTime();
        if (lastCameraUpdateNanos == 0L) {
            lastCameraUpdateNanos = now;
            return 1.0 / 60.0;
        }
        double elapsed = (now - lastCameraUpdateNanos) / 1.0e9;
        lastCameraUpdateNanos = now;
        return Mth.m_14008_(elapsed, 0.0, 0.05);
    }

    /**
     * Casts three rays parallel to the desired offset: from the eye, and from 0.11 blocks to each
     * side along the shoulder. The nearest hit over the offset length gives the fraction, minus
     * padding. E.g. a length of 3.4 with a hit at 2.0 gives 0.588 - 0.038 ≈ 0.55.
     */
    private static double collisionFraction(LocalPlayer player, Vec3 eye, Vec3 desiredOffset, Vec3 shoulderDirection) {
        double offsetLength = desiredOffset.m_82553_();
        // A near-zero offset would divide by zero; it is treated as unobstructed.
        if (offsetLength < 1.0e-5) {
            return 1.0;
        }
        Vec3[] samples = new Vec3[] {
                Vec3.f_82478_,
                shoulderDirection.m_82490_(0.11),
                shoulderDirection.m_82490_(-0.11)
        };
        double fraction = 1.0;
        for (Vec3 sample : samples) {
            Vec3 start = eye.m_82549_(sample);
            Vec3 end = start.m_82549_(desiredOffset);
            HitResult hit = player.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                fraction = Math.min(fraction, Math.sqrt(hit.m_82450_().m_82557_(start)) / offsetLength);
            }
        }
        // Padding is subtracted even when no ray hits, so an open view still sits slightly short
        // of the full offset; the result is floored at 0.
        fraction = Math.max(0.0, fraction - COLLISION_PADDING / offsetLength);
        return fraction;
    }

    /**
     * Smoothstep 3t² - 2t³ on the clamped input.
     */
    private static float smooth(float value) {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }
}
