/*
 * Stores the world projection, view and camera position at the after-entities stage on frames with
 * the combat HUD active, and clears them at each frame start. frame() joins them with the
 * projection and model-view current at its call into a hand-to-world matrix and its inverse. Frame
 * then maps rig-local points to world positions and back, with the camera position removed for the
 * matrices and added back afterwards. align turns an authored orientation toward a rig-local
 * target.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.mivaren.backport.event.RenderFrameEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Captures the world projection and view matrices each frame so that points in hand render
 * space can be converted into world coordinates and back.
 */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class JuggernautViewAim {
    private static Matrix4f worldProjection;
    private static Matrix4f worldView;
    /**
     * Compared only by identity with the current level, to reject a capture from another level.
     */
    private static Object level;
    private static Vec3 camera;

    private JuggernautViewAim() {
    }

    @SubscribeEvent
    public static void beginFrame(RenderFrameEvent.Pre event) {
        // Cleared every frame so frame() yields null on frames where no capture ran.
        worldView = null;
        worldProjection = null;
        level = null;
        camera = null;
    }

    @SubscribeEvent
    public static void captureWorld(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || !ClientJuggernautState.combatHudActive()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        worldProjection = new Matrix4f(event.getProjectionMatrix());
        // The view includes the pose stack's top matrix on top of the global model-view.
        worldView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(event.getPoseStack().m_85850_().m_252922_());
        level = mc.f_91073_;
        camera = event.getCamera().m_90583_();
    }

    static Frame frame(Minecraft mc) {
        // Null until this frame's capture exists for the current level.
        if (level != mc.f_91073_ || worldProjection == null || worldView == null || camera == null) {
            return null;
        }
        Matrix4f handToWorld = handToWorld(worldProjection,
                worldView,
                RenderSystem.getProjectionMatrix(),
                RenderSystem.getModelViewMatrix());
        return new Frame(handToWorld, new Matrix4f(handToWorld).invert(), camera);
    }

    /**
     * Builds an eye-space correction: x and y scaled by the ratio of hand to world focal terms,
     * plus a depth shear from the off-centre terms. E.g. hp.m00 = 1.2 with wp.m00 = 1.0 scales x
     * by 1.2. The correction is applied after the hand view and then undone through the inverse
     * world view. wp.m00 and wp.m11 must be nonzero.
     */
    static Matrix4f handToWorld(Matrix4fc wp, Matrix4fc wv, Matrix4fc hp, Matrix4fc hv) {
        Matrix4f eye = new Matrix4f()
                .m00(hp.m00() / wp.m00())
                .m11(hp.m11() / wp.m11())
                .m20((hp.m20() - wp.m20()) / wp.m00())
                .m21((hp.m21() - wp.m21()) / wp.m11());
        return new Matrix4f(wv).invert().mul(eye).mul(hv);
    }

    record Frame(Matrix4f handToWorld, Matrix4f worldToHand, Vec3 camera) {
        Vec3 worldPoint(Matrix4fc rig, Vector3f local) {
            Vector3f point = rig.transformPosition(new Vector3f(local));
            // The matrices work relative to the camera, so the camera position is added back.
            return new Vec3(handToWorld.transformPosition(point)).m_82549_(camera);
        }

        Vector3f rigTarget(Matrix4fc rig, Vec3 world) {
            Vec3 delta = world.m_82546_(camera);
            // Reverse path: camera-relative world point to hand space, then out of the rig.
            Vector3f point = worldToHand.transformPosition(delta.m_252839_());
            return new Matrix4f(rig).invert().transformPosition(point);
        }
    }

    /**
     * Iteratively rotates the authored orientation so its +Y axis, cast from a small offset
     * origin, points at the target, then blends toward that result by {@code amount}.
     */
    static Quaternionf align(Quaternionf authored, Vector3f target, float amount) {
        Quaternionf aligned = new Quaternionf(authored);
        Vector3f axisOrigin = new Vector3f(0.0F, 0.0F, 4.0F / 100.0F);
        // The ray origin is offset 0.04 along local z and moves with each rotation, so the
        // direction is recomputed over four passes. Each pass rotates the current +Y onto it. The
        // final slerp gives the authored pose at amount 0 and the aligned pose at 1.
        for (int i = 0; i < 4; i++) {
            Vector3f forward = aligned.transform(new Vector3f(0.0F, 1.0F, 0.0F));
            Vector3f direction = new Vector3f(target)
                    .sub(aligned.transform(new Vector3f(axisOrigin)))
                    .normalize();
            aligned = new Quaternionf().rotationTo(forward, direction).mul(aligned).normalize();
        }
        return new Quaternionf(authored).slerp(aligned, amount).normalize();
    }
}
