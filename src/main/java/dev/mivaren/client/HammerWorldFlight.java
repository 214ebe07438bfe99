/*
 * Draws the hammer as a world object while it is detached from its holder, and hands it to the
 * first-person hand render late in its return. beginFrame clears all per-frame state; receiver
 * stores a weapon transform per entity id; render, at the AFTER_ENTITIES stage, records the world
 * projection, view and level, then draws each flying hammer, blending it toward a stored receiver
 * transform during phase 1. hand reuses the recorded matrices to carry the world pose into hand
 * space, and draws nothing unless render has run for the current level since the last beginFrame.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.backport.client.RenderCompat;
import dev.mivaren.backport.event.RenderFrameEvent;
import dev.mivaren.mechanic.HammerFlight;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class HammerWorldFlight {

    private static Matrix4f worldProjection;
    private static Matrix4f worldView;
    private static Object projectionLevel;
    /**
     * Entity id to weapon transform; an entry is used only in the frame it was stored, since
     * beginFrame clears the map.
     */
    private static final Map<Integer, Matrix4f> receiverTransforms = new HashMap<>();

    @SubscribeEvent
    public static void beginFrame(RenderFrameEvent.Pre event) {
        // Cleared at frame start so neither render nor hand reads a transform or matrix left from
        // an earlier frame.
        receiverTransforms.clear();
        worldProjection = null;
        worldView = null;
        projectionLevel = null;
    }

    /**
     * The origin is in sixteenths: (8, 0, -16) becomes a translation of (0.5, 0, -1), with the
     * weapon rotation applied after it.
     */
    static Matrix4f weaponMatrix(Matrix4f root, HammerMotion.Weapon weapon) {
        return new Matrix4f(root)
            .translate((float) weapon.origin().f_82479_ / 16F,
                (float) weapon.origin().f_82480_ / 16F,
                (float) weapon.origin().f_82481_ / 16F)
            .rotate(weapon.rotation());
    }

    static void receiver(LivingEntity entity, PoseStack pose, HammerMotion.Frame frame) {
        receiverTransforms.put(entity.m_19879_(), weaponMatrix(pose.m_85850_().m_252922_(), frame.weapon()));
    }

    static HammerFlight.Pose pose(LivingEntity entity, float delta) {
        var state = HammerClient.state(entity);
        // Phase 3 freezes the flight: stored source time, receiver position and receiver yaw
        // replace the entity's live time, position and body yaw.
        boolean recall = state.phase() == 3;
        float time = recall ? state.source() : HammerClient.time(entity, delta);
        var position = recall ? state.receiver() : entity.m_20318_(delta);
        float bodyYaw = recall ? state.receiverYaw() : Mth.m_14189_(delta, entity.f_20884_, entity.f_20883_);
        return HammerFlight.anchored(time, state.space(), state.anchor(), state.yaw(), position, bodyYaw);
    }

    private static Matrix4f matrix(HammerFlight.Pose pose, Vec3 camera) {
        // Camera-relative translation, followed by the flight rotation and the model scale.
        var offset = pose.origin().m_82546_(camera);
        return new Matrix4f().translation((float) offset.f_82479_, (float) offset.f_82480_, (float) offset.f_82481_)
            .rotate(pose.rotation())
            .scale(HammerFlight.modelScale());
    }

    private static boolean handoff(LivingEntity entity, float delta) {
        var minecraft = Minecraft.m_91087_();
        var state = HammerClient.state(entity);
        // Late in the return, the local first-person hand render takes over drawing the hammer.
        return state != null && state.phase() == 1
            && HammerClient.time(entity, delta) >= 22.0F
            && entity == minecraft.f_91074_ && minecraft.m_91288_() == entity
            && minecraft.f_91066_.m_92176_().m_90612_() && !minecraft.f_91066_.f_92062_;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;

        // Copied so hand can still read this frame's matrices later; the level is kept so matrices
        // from another level are rejected.
        worldProjection = new Matrix4f(event.getProjectionMatrix());
        projectionLevel = minecraft.f_91073_;
        worldView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(event.getPoseStack().m_85850_().m_252922_());
        float delta = event.getPartialTick();
        var pose = event.getPoseStack();
        var buffers = minecraft.m_91269_().m_110104_();
        for (var entity : minecraft.f_91073_.m_6907_()) {
            // Because handoff is checked here to skip and in hand to draw, the local hammer is
            // drawn by only one of the two passes in a frame.
            if (entity.m_20145_() || !HammerClient.ownsHands(entity)
                || !HammerClient.detached(entity, delta) || handoff(entity, delta)) continue;
            var flight = pose(entity, delta);
            // Squared distance, so 80 * 80 culls hammers more than 80 blocks from the camera.
            if (flight.origin().m_82557_(event.getCamera().m_90583_()) > 80 * 80) continue;
            var frame = HammerClient.frame(entity, delta, false);
            // Light comes from the block holding the hammer itself, not from its owner's position.
            int light = LevelRenderer.m_109541_(minecraft.f_91073_, BlockPos.m_274446_(flight.origin()));
            var third = matrix(flight, event.getCamera().m_90583_());
            var receiver = receiverTransforms.get(entity.m_19879_());
            // The blend weight is HammerFlight.guide of the current time, so the world pose slides
            // toward the receiver transform as the return goes on.
            if (receiver != null && HammerClient.state(entity).phase() == 1) {
                third = blend(third, receiver, HammerFlight.guide(HammerClient.time(entity, delta)));
            }
            // Push and pop keep this entity's transform from leaking into the next entity or later
            // level rendering.
            pose.m_85836_();
            RenderCompat.transform(pose, third);
            HammerGripRig.get().renderWeaponMesh(pose, buffers, light, frame.appearance(), false);
            pose.m_85849_();
        }
    }

    /** Renders the returning hammer in first person, blending from its world pose to the hand pose. */
    static void hand(RenderHandEvent event, HammerMotion.Frame frame, PoseStack authored) {
        var minecraft = Minecraft.m_91087_();
        float delta = event.getPartialTick();
        // Needs the matrices render recorded this frame for this same level; without them the
        // projection below would be meaningless, so nothing is drawn.
        if (!handoff(minecraft.f_91074_, delta) || projectionLevel != minecraft.f_91073_
            || worldProjection == null || worldView == null) return;

        var modelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        // The world-pass pose is rebuilt for this delta and mapped into hand view space so the
        // blend starts from where the world pose appears on screen.
        var first = projectToHand(matrix(pose(minecraft.f_91074_, delta), minecraft.f_91063_.m_109153_().m_90583_()),
            worldProjection, worldView, RenderSystem.getProjectionMatrix(), modelView);
        var target = weaponMatrix(authored.m_85850_().m_252922_(), frame.weapon());
        float guide = HammerFlight.guide(HammerClient.time(minecraft.f_91074_, delta));
        var blended = blend(first, target, guide);
        // A fresh PoseStack holds only the blended matrix, which is already in hand render space.
        var pose = new PoseStack();
        RenderCompat.transform(pose, blended);
        HammerGripRig.get().renderWeaponMesh(pose, event.getMultiBufferSource(), event.getPackedLight(), frame.appearance(), true);
    }

    /**
     * Re-expresses a world-render transform in the hand render's view space by passing it through
     * the world projection and back through the inverse hand projection.
     */
    static Matrix4f projectToHand(Matrix4f world, Matrix4f worldProjection, Matrix4f worldView,
                                          Matrix4f handProjection, Matrix4f handView) {
        // Read right to left: world transform, world view, world projection into clip space, then
        // the inverse hand projection back out.
        var clip = new Matrix4f(handProjection).invert().mul(worldProjection).mul(worldView).mul(world);
        // Reset the bottom row so the result is affine again.
        clip.m03(0F).m13(0F).m23(0F).m33(1F).determineProperties();
        // The inverse hand view then removes the hand model-view, leaving a transform for a fresh
        // PoseStack.
        return new Matrix4f(handView).invert().mul(clip);
    }

    static Matrix4f blend(Matrix4f start, Matrix4f end, float progress) {
        // Progress at or beyond either end returns a copy of that end and skips decomposition.
        if (progress <= 0F) return new Matrix4f(start);
        if (progress >= 1F) return new Matrix4f(end);
        var startPosition = start.getTranslation(new Vector3f());
        var endPosition = end.getTranslation(new Vector3f());
        var startRotation = start.getUnnormalizedRotation(new Quaternionf()).normalize();
        var endRotation = end.getUnnormalizedRotation(new Quaternionf()).normalize();
        // Multiplying by the inverse of translation-then-rotation leaves the remaining linear
        // part, such as scale, which is lerped component-wise below.
        var startLinear = new Matrix4f().translationRotate(startPosition, startRotation).invert().mul(start);
        var endLinear = new Matrix4f().translationRotate(endPosition, endRotation).invert().mul(end);
        // At progress 0.5 the position is the midpoint of the two translations and the rotation is
        // halfway along the slerp.
        return new Matrix4f()
            .translationRotate(startPosition.lerp(endPosition, progress), startRotation.slerp(endRotation, progress))
            .mul(startLinear.lerp(endLinear, progress));
    }

    private HammerWorldFlight() {}
}
