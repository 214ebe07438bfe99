/*
 * Captures the world's projection, combined view matrix and camera position once per frame, at the
 * AFTER_ENTITIES stage, in first person while the titan power is active. It then maps a
 * body-relative grip point into the hand renderer's space. `beginFrame` clears the captured state
 * so a frame that skips capture yields no target. `reachable` then slides the mapped point along
 * the eye ray onto a sphere around the shoulder.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.mivaren.backport.event.RenderFrameEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class TitanViewGrip {
  private static Matrix4f worldProjection;
  private static Matrix4f worldView;
  private static Vec3 camera;
  private static Object level;

  record Target(Vector3f hand, Vector3f eye) {}

  private TitanViewGrip() {}

  @SubscribeEvent
  public static void beginFrame(RenderFrameEvent.Pre event) { worldProjection = null; worldView = null; camera = null; level = null; }

  @SubscribeEvent
  public static void world(RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
    var mc = Minecraft.m_91087_();
    if (mc.f_91074_ == null || !mc.f_91066_.m_92176_().m_90612_() || !TitanPowerClient.active(mc.f_91074_)) return;
    worldProjection = new Matrix4f(event.getProjectionMatrix());
    // The world view is the model-view matrix combined with the pose stack's last pose.
    worldView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(event.getPoseStack().m_85850_().m_252922_());
    camera = event.getCamera().m_90583_();
    level = mc.f_91073_;
  }

  static Target target(Player player, float partial, TitanGripMotion.Frame grip, Matrix4f handRoot) {
    // Returns null when the grip has no weight, when the player's level differs from the captured
    // one, or when nothing was captured this frame.
    if (grip.weight() <= 0F || level != player.m_9236_() || worldProjection == null || worldView == null || camera == null) return null;
    double yaw = Math.toRadians(Mth.m_14189_(partial, player.f_20884_, player.f_20883_));
    Vec3 hand = grip.hand();
    // The hand offset is rotated about the vertical axis by the interpolated body yaw, added to
    // the interpolated position, then made relative to the camera.
    Vec3 world = player.m_20318_(partial)
        .m_82520_(hand.f_82479_ * Math.cos(yaw) - hand.f_82481_ * Math.sin(yaw), hand.f_82480_, hand.f_82479_ * Math.sin(yaw) + hand.f_82481_ * Math.cos(yaw))
        .m_82546_(camera);
    // RenderSystem's current projection and model-view are used as the hand-space matrices.
    return project(new Vector3f((float) world.f_82479_, (float) world.f_82480_, (float) world.f_82481_), worldProjection, worldView, RenderSystem.getProjectionMatrix(), RenderSystem.getModelViewMatrix(), handRoot);
  }

  static Target project(Vector3f world, Matrix4f worldProjection, Matrix4f worldView, Matrix4f handProjection, Matrix4f handView, Matrix4f handRoot) {
    // Goes from camera-relative world space through world clip space and back out through the
    // inverse hand projection, so a point lands where it appears on screen.
    Matrix4f eyeMap = new Matrix4f(handProjection).invert().mul(worldProjection).mul(worldView);
    // Clearing the bottom row and setting m33 to 1 keeps the map affine. The translation column
    // stays: it is the view bob, which the hand pose (handRoot) carries as well.
    eyeMap.m03(0F).m13(0F).m23(0F).m33(1F).determineProperties();
    // `toRig` maps hand view space into the local frame of `handRoot`.
    Matrix4f toRig = new Matrix4f(handView).mul(handRoot).invert();
    Vector3f hand = toRig.transformPosition(eyeMap.transformPosition(new Vector3f(world)));
    // The eye is the view-space origin expressed in rig space.
    Vector3f eye = toRig.transformPosition(new Vector3f());
    return hand.isFinite() && eye.isFinite() ? new Target(hand, eye) : null;
  }

  /**
   * The usable reach is 82% of the arm length.
   */
  static Vector3f reachable(Target target, Vector3f shoulder, float length) {
    float radius = length * 0.82F;
    Vector3f ray = new Vector3f(target.hand).sub(target.eye);
    Vector3f offset = new Vector3f(target.eye).sub(shoulder);
    double rayLengthSquared = ray.lengthSquared();
    double projection = offset.dot(ray);
    if (rayLengthSquared < 1.0E-8) return new Vector3f(target.hand);
    // Squared distance from the shoulder to the infinite eye ray, floored at 0 against rounding.
    double nearest = Math.max(0D, offset.lengthSquared() - projection * projection / rayLengthSquared);
    double safe = nearest + 0.04D;
    double normal = radius * radius;
    double difference = normal - safe;
    // Soft maximum of `normal` and `safe`, computed as 0.5(a + b + sqrt((a - b)^2 + eps)). It
    // keeps radius^2 above the ray's closest approach, so the line still meets the sphere. For
    // length 1 and nearest 0.1, this gives about 0.6724.
    double radiusSquared = 0.5D * (normal + safe + Math.sqrt(difference * difference + 1.0E-4D));
    double constant = offset.lengthSquared() - radiusSquared;
    // Solves |offset + t*ray|^2 = radius^2 for t.
    double discriminant = projection * projection - rayLengthSquared * constant;
    if (discriminant < 0D) return new Vector3f(target.hand);
    double low = (-projection - Math.sqrt(discriminant)) / rayLengthSquared;
    double high = (-projection + Math.sqrt(discriminant)) / rayLengthSquared;
    // Both intersections lie behind the eye; keep the unadjusted hand.
    if (high <= 0D) return new Vector3f(target.hand);
    // Takes the first crossing in front of the eye, or the exit crossing when the eye is already
    // inside the sphere.
    float t = (float) (low > 0D ? low : high);
    return new Vector3f(target.eye).fma(t, ray);
  }
}
