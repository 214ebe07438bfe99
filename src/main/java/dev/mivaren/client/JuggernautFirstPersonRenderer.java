/*
 * Draws the first-person heavy cannon in place of the player's hands while the combat HUD is
 * active, and spawns the local shot, casing and heat particles. Each frame renderHand reads
 * deployment, heat, barrel rotation and stabilization from ClientJuggernautState, merges the
 * fire-motion frame into the carry-motion frame, then builds the pose: place, rotate, align to the
 * aim point, apply recoil, scale. Muzzle and ejection points are taken from that finished matrix
 * before the model is drawn, so particles match the rendered barrels. Static fields remember the
 * last entity id and shot serial handled, so each shot spawns effects once.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.config.ClientConfig;
import dev.mivaren.mechanic.JuggernautCombat;
import dev.mivaren.registry.ModParticles;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * First-person Juggernaut hold. Combines {@link JuggernautCarryMotion} with the composed
 * {@link JuggernautFireMotion.Frame} and applies the result to the weapon rig each frame.
 */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class JuggernautFirstPersonRenderer {
    /**
     * Created on first use by firstPersonModel and reused for every later frame.
     */
    private static JuggernautArmorModel model;
    /**
     * Integer.MIN_VALUE never equals a real entity id here, so the first call only syncs to the
     * current serial and spawns nothing.
     */
    private static int effectEntityId = Integer.MIN_VALUE;
    private static int renderedShotSerial;
    /**
     * Tracked apart from the shot-effect pair because ejections still run when the view frame is
     * null and shot effects do not.
     */
    private static int ejectionEntityId = Integer.MIN_VALUE;
    private static int ejectedShotSerial;

    private JuggernautFirstPersonRenderer() {
    }

    /**
     * LOWEST priority with receiveCanceled means this runs after other handlers, even ones that
     * already cancelled the event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void renderHand(final RenderHandEvent event) {
        final Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || client.f_91073_ == null || !ClientJuggernautState.combatHudActive()) return;
        // Both hands are cancelled before the hand and deployment checks, so while the HUD is
        // active the vanilla hands stay hidden even when no cannon is drawn.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        final float partialTick = event.getPartialTick();
        final float deployment = Mth.m_14036_(
                ClientJuggernautState.deployment(client.f_91074_.m_19879_(), partialTick), 0F, 1F);
        // At deployment of 0.025 or less nothing is drawn at all, leaving an empty first-person
        // view.
        if (deployment <= 0.025F) return;

        final float heat = ClientJuggernautState.barrelHeat(client.f_91074_.m_19879_(), partialTick);
        final float rotation = ClientJuggernautState.barrelRotation(client.f_91074_.m_19879_(), partialTick);
        // Tick count plus partialTick gives a time that keeps advancing between ticks.
        final float animationTime = client.f_91074_.f_19797_ + partialTick;

        float stabilization = ClientJuggernautState.stabilization(client.f_91074_.m_19879_(), partialTick);
        // Cubic ease 3s²−2s³ on the raw value: 0.5 stays 0.5, while 0.25 becomes 0.0625 × 2.5 =
        // 0.15625, so changes are softened near both ends.
        stabilization = stabilization * stabilization * (3.0F - 2.0F * stabilization);
        // Fire motion comes first because the carry frame is scaled by its carryScale and offset
        // by its posture.
        final JuggernautFireMotion.Frame fire = ClientJuggernautState.fireMotion(
                client.f_91074_.m_19879_(), partialTick, animationTime, deployment,
                stabilization, ClientConfig.recoilIntensity());
        final JuggernautCarryMotion.Frame carry = JuggernautCarryMotion
                .frame(client.f_91074_, partialTick, deployment, stabilization)
                .scale(fire.carryScale()).add(fire.posture());

        final JuggernautViewAim.Frame view = JuggernautViewAim.frame(client);
        final Vec3 target = aimTarget(client);
        final PoseStack pose = event.getPoseStack();
        // Every transform below is undone by the m_85849_ call after the weapon and barrel heat
        // are drawn.
        pose.m_85836_();

        final float draw = JuggernautDeploymentPose.viewDraw(deployment);
        final float seat = JuggernautDeploymentPose.viewSeat(deployment);
        final float plateLift = JuggernautDeploymentPose.weight(deployment);
        // On each axis, draw chooses a position between the two constants through Mth.m_14179_;
        // seat and plateLift then lower and pull the rig in, and the carry frame adds sway.
        pose.m_252880_(Mth.m_14179_(draw, 1.92F, 0.78F) + seat * 0.02F + carry.viewX(),
                Mth.m_14179_(draw, -1.65F, -1.1F) - seat * 0.08F - plateLift * 0.075F + carry.viewY(),
                Mth.m_14179_(draw, -0.38F, -1.3F) - seat * 0.08F + carry.viewZ());
        // Degree values are converted with π/180, while carry.viewRoll() is added after that
        // conversion because it is already in radians.
        Quaternionf grip = new Quaternionf()
                .rotateY(Mth.m_14179_(draw, 38F, 0F) * 0.017453292F)
                .rotateX((Mth.m_14179_(draw, -32F, -90F) + plateLift * 2.5F) * 0.017453292F)
                .rotateZ((Mth.m_14179_(draw, 29F, 1.5F) * 0.017453292F) + carry.viewRoll());
        // A half turn about Y faces the model the way the rest of the rig expects.
        grip.rotateY(3.1415927F);

        Vec3 aimWorldPoint = null;
        if (view != null) {
            Vec3 toAim = target.m_82546_(view.camera());
            // When the aim target sits on the camera, the camera's forward vector replaces the
            // near-zero direction.
            if (toAim.m_82556_() < 1.0E-8D) toAim = new Vec3(client.f_91063_.m_109153_().m_253058_());
            // The aim point is kept at least 5 units out along that direction: a target 2 units
            // away is pushed to 5 so the alignment never aims at a point right next to the camera.
            aimWorldPoint = view.camera().m_82549_(toAim.m_82541_().m_82490_(Math.max(5.0D, toAim.m_82553_())));
            // Alignment strength grows with deployment through phase(deployment, 0.55, 1.0), so
            // the grip keeps its stowed angle early in the draw.
            grip = JuggernautViewAim.align(grip, view.rigTarget(pose.m_85850_().m_252922_(), aimWorldPoint),
                    JuggernautDeploymentPose.phase(deployment, 0.55F, 1.0F));
        }

        // Recoil kicks along the cannon's own firing axis; the grip is then realigned to the aim point.
        final Vector3f modelAxis = grip.transform(new Vector3f(0.0F, 1.0F, 0.0F));
        // Local +Y of the grip is the barrel axis and local +X its side, so the kick moves back
        // along the barrel and the side shift moves across it.
        final Vector3f modelSide = grip.transform(new Vector3f(1.0F, 0.0F, 0.0F));
        pose.m_252880_(-modelAxis.x() * fire.viewKick() + modelSide.x() * fire.viewSide(),
                -modelAxis.y() * fire.viewKick() + modelSide.y() * fire.viewSide(),
                -modelAxis.z() * fire.viewKick() + modelSide.z() * fire.viewSide());
        // Translating changed the matrix that rigTarget reads, so the grip is aligned again, but
        // only when the recoil actually moved it.
        if (view != null && (fire.viewKick() != 0.0F || fire.viewSide() != 0.0F)) {
            grip = JuggernautViewAim.align(grip, view.rigTarget(pose.m_85850_().m_252922_(), aimWorldPoint),
                    JuggernautDeploymentPose.phase(deployment, 0.55F, 1.0F));
        }

        pose.m_252781_(grip);
        // The 1.28 scale comes before the muzzle lookups so particle origins include it.
        pose.m_85841_(1.28F, 1.28F, 1.28F);

        // Particle sources are resolved from the same matrix the cannon is rendered with.
        final Vec3 muzzle = firstPersonMuzzlePosition(client, view, pose, rotation,
                ClientJuggernautState.shotSerial(client.f_91074_.m_19879_()));
        // A fixed model-space point is used as the casing ejection port.
        final Vec3 ejectionMuzzle = firstPersonModelPosition(client, view, pose,
                new Vector3f(-0.2814F, 0.140625F, 0.04525F));
        firstPersonModel().renderFirstPersonWeapon(pose, event.getMultiBufferSource(), event.getPackedLight(),
                rotation, deployment);
        firstPersonModel().renderFirstPersonBarrelHeat(pose, event.getMultiBufferSource(),
                event.getPackedLight(), heat);
        pose.m_85849_();

        // Shot flashes and tracers need the view frame, while ejections and heat particles are
        // spawned with or without it.
        if (view != null) renderLocalShotEffects(client, muzzle, target);
        renderLocalEjections(client, ejectionMuzzle);
        renderLocalHeatParticles(client, muzzle, heat);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void hideVanillaArm(final RenderArmEvent event) {
        // The arm is hidden whenever the HUD is active, matching the hand cancellation in
        // renderHand.
        if (ClientJuggernautState.combatHudActive()) event.setCanceled(true);
    }

    private static JuggernautArmorModel firstPersonModel() {
        if (model == null) {
            model = new JuggernautArmorModel(Minecraft.m_91087_().m_167973_()
                    .m_171103_(JuggernautArmorModel.OUTER_LAYER));
        }
        return model;
    }

    /**
     * A new entity id or a serial that went backwards only resyncs the stored values. After that,
     * one flash and tracer appear per frame, however many serials were skipped.
     */
    private static void renderLocalShotEffects(final Minecraft client, final Vec3 muzzle, final Vec3 target) {
        final int entityId = client.f_91074_.m_19879_();
        final int shotSerial = ClientJuggernautState.shotSerial(entityId);
        if (effectEntityId != entityId || shotSerial < renderedShotSerial) {
            effectEntityId = entityId;
            renderedShotSerial = shotSerial;
            return;
        }
        if (shotSerial == renderedShotSerial) return;
        renderedShotSerial = shotSerial;

        final Vec3 camera = new Vec3(client.f_91063_.m_109153_().m_253058_()).m_82541_();
        Vec3 toTarget = target.m_82546_(muzzle);
        final Vec3 direction = toTarget.m_82556_() > 1.0E-6 ? toTarget.m_82541_() : camera;
        client.f_91073_.m_7106_(ModParticles.JUGGERNAUT_FP_MUZZLE_FLASH.get(), muzzle.f_82479_, muzzle.f_82480_,
                muzzle.f_82481_, direction.f_82479_, direction.f_82480_, direction.f_82481_);
        // The tracer starts 0.44 units ahead of the muzzle, and its velocity arguments carry the
        // full remaining vector to the target.
        Vec3 tracerStart = muzzle.m_82549_(direction.m_82490_(0.44D));
        Vec3 tracer = target.m_82546_(tracerStart);
        client.f_91073_.m_7106_(ModParticles.JUGGERNAUT_FP_TRACER.get(), tracerStart.f_82479_,
                tracerStart.f_82480_, tracerStart.f_82481_, tracer.f_82479_, tracer.f_82480_, tracer.f_82481_);
        // Smoke appears only on serials divisible by 3, such as 3, 6 and 9.
        if (shotSerial % 3 == 0) {
            client.f_91073_.m_7106_(ParticleTypes.f_123762_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                    direction.f_82479_ * 0.018D, direction.f_82480_ * 0.018D, direction.f_82481_ * 0.018D);
        }
    }

    /** Locate mesh-defined muzzle geometry in the current first-person transform. */
    private static Vec3 firstPersonMuzzlePosition(final Minecraft client,
                                                  final JuggernautViewAim.Frame view,
                                                  final PoseStack pose, final float rotation,
                                                  final int shotSerial) {
        // Six barrels sit 60° apart, and the barrel for serial s has index floorMod(s−1, 6).
        // Serial 1 and serial 7 give index 0, while serial 0 gives 5, so the angle becomes
        // rotation + 5·2π/6.
        final float angle = rotation + Math.floorMod(shotSerial - 1, 6) * 6.2831855F / 6.0F;
        final float dimension = 1.34F;
        // The angle passes through Mth.m_14031_ and Mth.m_14089_ for offsets of radius 1.34 around
        // a centre 0.5 along Z, divided by 16 into model units; Y is used as given.
        final Vector3f local = new Vector3f(Mth.m_14031_(angle) * dimension / 16F,
                1.01375F, (0.5F + Mth.m_14089_(angle) * dimension) / 16F);
        return firstPersonModelPosition(client, view, pose, local);
    }

    /** Transform a model-space point into world space using the same matrix as the cannon. */
    private static Vec3 firstPersonModelPosition(final Minecraft client,
                                                 final JuggernautViewAim.Frame view,
                                                 final PoseStack pose, final Vector3f local) {
        if (view != null) return view.worldPoint(pose.m_85850_().m_252922_(), local);

        // JOML transformPosition writes the result back into local, which is why callers pass a
        // fresh vector.
        pose.m_85850_().m_252922_().transformPosition(local);
        final Camera camera = client.f_91063_.m_109153_();
        final Vector3f forward = camera.m_253058_();
        final Vector3f up = camera.m_253028_();
        final Vector3f left = camera.m_252775_();
        // Without a view frame the transformed point is mapped onto the camera's axes: x against
        // the left vector, y along up, and z against forward.
        return camera.m_90583_()
                .m_82520_(-left.x() * local.x(), -left.y() * local.x(), -left.z() * local.x())
                .m_82520_(up.x() * local.y(), up.y() * local.y(), up.z() * local.y())
                .m_82520_(-forward.x() * local.z(), -forward.y() * local.z(), -forward.z() * local.z());
    }

    private static Vec3 aimTarget(final Minecraft client) {
        final Camera camera = client.f_91063_.m_109153_();
        final Vec3 start = camera.m_90583_();
        // The ray runs from the camera along its forward vector for JuggernautCombat.range().
        Vec3 end = start.m_82549_(new Vec3(camera.m_253058_()).m_82490_(JuggernautCombat.range()));
        final BlockHitResult block = client.f_91073_.m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.f_91074_));
        // A block hit shortens the ray, so entities behind a wall are never picked.
        if (block.m_6662_() != HitResult.Type.MISS) end = block.m_82450_();
        // The entity search box covers the shortened segment grown by 1 on every side, and the
        // filter excludes the local player.
        final EntityHitResult entity = ProjectileUtil.m_37287_(client.f_91074_, start, end,
                new AABB(start, end).m_82400_(1.0D),
                candidate -> candidate instanceof LivingEntity living && candidate != client.f_91074_
                        && living.m_6084_() && living.m_6097_() && !living.m_5833_()
                        && !living.m_7307_(client.f_91074_),
                start.m_82557_(end));
        return entity == null ? end : entity.m_82450_();
    }

    private static void renderLocalEjections(final Minecraft client, final Vec3 muzzle) {
        final int entityId = client.f_91074_.m_19879_();
        final int shotSerial = ClientJuggernautState.shotSerial(entityId);
        if (ejectionEntityId != entityId || shotSerial < ejectedShotSerial) {
            ejectionEntityId = entityId;
            ejectedShotSerial = shotSerial;
            return;
        }
        if (shotSerial == ejectedShotSerial) return;
        // At most 3 casings are spawned per frame. A jump from serial 10 to 15 spawns serials 13,
        // 14 and 15, oldest first.
        final int newShots = Math.min(3, shotSerial - ejectedShotSerial);
        final Camera camera = client.f_91063_.m_109153_();
        final Vector3f left = camera.m_252775_();
        final Vector3f up = camera.m_253028_();
        final Vector3f forward = camera.m_253058_();
        final Vec3 cameraRight = new Vec3(left.x(), left.y(), left.z());
        final Vec3 cameraUp = new Vec3(up.x(), up.y(), up.z());
        final Vec3 cameraForward = new Vec3(forward.x(), forward.y(), forward.z());
        for (int i = newShots - 1; i >= 0; i--) {
            JuggernautEjectionEffects.spawn(client.f_91073_, client.f_91074_.m_217043_(), muzzle,
                    cameraRight, cameraUp, cameraForward, shotSerial - i);
        }
        ejectedShotSerial = shotSerial;
    }

    /**
     * Stores the last tick that heat particles were checked, so several frames within one tick add
     * nothing extra.
     */
    private static int lastHeatParticleTick = Integer.MIN_VALUE;

    private static void renderLocalHeatParticles(final Minecraft client, final Vec3 muzzle, final float heat) {
        if (heat < 0.58F || client.f_91074_.f_19797_ == lastHeatParticleTick) return;
        lastHeatParticleTick = client.f_91074_.f_19797_;
        // Hotter barrels smoke more often. Heat 0.8 gives 4.0 from heat × 5, so smoke comes every
        // 3 ticks; heat 1.0 gives 5.0, which reaches the floor of every 2 ticks.
        final int interval = Math.max(2, 7 - Mth.m_14143_(heat * 5.0F));
        if (Math.floorMod(client.f_91074_.f_19797_, interval) == 0) {
            final Vec3 look = client.f_91074_.m_20154_();
            client.f_91073_.m_7106_(ModParticles.FORGE_SMOKE.get(), muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                    look.f_82479_ * 0.01D, 0.012D + heat * 0.01D, look.f_82481_ * 0.01D);
        }
        if (heat > 0.82F && Math.floorMod(client.f_91074_.f_19797_, 4) == 0) {
            final Vec3 look = client.f_91074_.m_20154_();
            // Looking straight up or down leaves the cross product near zero, so world X serves as
            // the sideways axis.
            final Vec3 side = look.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            final Vec3 sideways = side.m_82556_() < 1.0E-5D ? new Vec3(1.0D, 0.0D, 0.0D) : side.m_82541_();
            // Scatter ranges from −0.025 to 0.025 and pushes sparks only sideways, plus the random
            // upward lift.
            final double scatter = (client.f_91074_.m_217043_().m_188500_() - 0.5D) * 0.05D;
            client.f_91073_.m_7106_(ModParticles.FORGE_SPARK.get(), muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                    look.f_82479_ * 0.025D + sideways.f_82479_ * scatter,
                    0.02D + client.f_91074_.m_217043_().m_188500_() * 0.03D,
                    look.f_82481_ * 0.025D + sideways.f_82481_ * scatter);
        }
    }

    /**
     * Applies the cubic ease 3t²−2t³ after passing the value through Mth.m_14036_ with 0 and 1, so
     * 0.25 becomes 0.15625.
     */
    private static float smooth(final float value) {
        final float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

}
