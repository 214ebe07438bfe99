/*
 * Draws a camera-facing beam particle for a Juggernaut shot: either a brief two-layer muzzle flash
 * or a tracer whose length comes from the supplied vector. World-space effects first pass through
 * JuggernautMuzzleTracker for a corrected position and vector. They are dropped when the combat
 * HUD is active and the local player is near the packet origin. First-person effects instead store
 * their offset and direction in camera axes and rebuild them from each frame's camera. Rendering
 * picks a side axis across the beam, then drawBeam emits a wide, dimmer quad and a narrow,
 * brighter quad over it, both faded by tick progress.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Beam-like textured quads designed for a short-lived muzzle tracer. */
public final class JuggernautShotParticle extends TextureSheetParticle {
    public enum Style {
        MUZZLE_FLASH,
        TRACER
    }

    private final Style style;
    private final Vec3 direction;
    private final float beamLength;
    private final boolean firstPersonEffect;

    /**
     * Holds the position as passed in, before correction; suppression checks use this rather than
     * the corrected position.
     */
    private final Vec3 packetOrigin;

    // Offset and direction in camera space at creation time; first-person effects re-expand
    // them with the current camera every frame.
    private final Vec3 cameraRelativeCenter;
    private final Vec3 cameraRelativeDirection;

    public JuggernautShotParticle(ClientLevel level, double x, double y, double z,
                                  double xSpeed, double ySpeed, double zSpeed, Style style) {
        // This overload always builds a world-space effect.
        this(level, x, y, z, xSpeed, ySpeed, zSpeed, style, false);
    }

    public JuggernautShotParticle(ClientLevel level, double x, double y, double z,
                                  double xSpeed, double ySpeed, double zSpeed,
                                  Style style, boolean firstPersonEffect) {
        super(level, x, y, z);
        this.style = style;
        this.firstPersonEffect = firstPersonEffect;

        Vec3 effectPosition = new Vec3(x, y, z);
        this.packetOrigin = effectPosition;
        Vec3 supplied = new Vec3(xSpeed, ySpeed, zSpeed);
        // World effects take position and vector from the tracker's correction and reset the
        // f_107209_ fields to match, so render interpolation starts at the corrected point without
        // a jump.
        if (!firstPersonEffect) {
            JuggernautMuzzleTracker.Correction correction =
                    JuggernautMuzzleTracker.correctWorldEffect(
                            level, effectPosition, supplied, style == Style.TRACER);
            effectPosition = correction.position();
            supplied = correction.vector();
            m_107264_(effectPosition.f_82479_, effectPosition.f_82480_, effectPosition.f_82481_);
            f_107209_ = effectPosition.f_82479_;
            f_107210_ = effectPosition.f_82480_;
            f_107211_ = effectPosition.f_82481_;
        }
        // A near-zero vector falls back to +Z so the beam still has a heading; otherwise it is
        // normalized, so (0, 0, 12) gives (0, 0, 1).
        this.direction = supplied.m_82556_() > 1.0E-6
                ? supplied.m_82541_() : new Vec3(0.0, 0.0, 1.0);
        // First-person effects capture the offset from the camera and the direction in the
        // camera's right, up and back axes, so the beam keeps its place in view as the camera
        // turns; world effects leave both at zero and never read them.
        if (firstPersonEffect) {
            Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
            cameraRelativeCenter = toCameraSpace(
                    effectPosition.m_82546_(camera.m_90583_()), camera);
            cameraRelativeDirection = toCameraSpace(direction, camera);
        } else {
            cameraRelativeCenter = Vec3.f_82478_;
            cameraRelativeDirection = Vec3.f_82478_;
        }
        this.f_107219_ = false;
        this.f_107226_ = 0.0F;
        this.f_172258_ = 1.0F;
        if (style == Style.TRACER) {
            m_172260_(0.0, 0.0, 0.0);
            // Keep the first-person beam brief.
            this.f_107225_ = firstPersonEffect ? 2 : 3;
            // Tracer length is the magnitude of the corrected vector, while direction keeps only
            // its heading: a vector (0, 0, 12) draws a beam 12 long along +Z.
            float availableDistance = (float) supplied.m_82553_();
            this.beamLength = availableDistance;
        } else {
            m_172260_(0.0, 0.0, 0.0);
            this.f_107225_ = 1;
            // Fixed short flash at the muzzle.
            this.beamLength = 0.52f;
        }
        // Suppressed world effects are ended right here through m_107274_; render repeats the
        // check every frame as well.
        if (isSuppressedWorldEffect()) {
            m_107274_();
        }
    }

    private boolean isSuppressedWorldEffect() {
        return !firstPersonEffect && shouldSuppressForFirstPerson(
                packetOrigin.f_82479_, packetOrigin.f_82480_, packetOrigin.f_82481_);
    }

    /**
     * True only when a local player exists, the combat HUD is active, and m_82531_ from the
     * player's position to the given point is below 9.0.
     */
    private static boolean shouldSuppressForFirstPerson(double x, double y, double z) {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ != null
                && ClientJuggernautState.combatHudActive()
                && minecraft.f_91074_.m_20182_().m_82531_(x, y, z) < 9.0;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Progress is f_107224_ over f_107225_, clamped to 0..1, and its complement goes into
        // f_107230_; with f_107225_ 3 and f_107224_ 1 it stores about 0.67.
        float progress = Mth.m_14036_((float) f_107224_ / (float) f_107225_, 0.0F, 1.0F);
        f_107230_ = 1.0F - progress;
    }

    @Override
    public void m_5744_(VertexConsumer vertexConsumer, Camera camera, float partialTick) {
        // Rechecked per frame because the HUD state and the player's position can change after
        // construction.
        if (isSuppressedWorldEffect()) {
            return;
        }
        Vec3 cameraPos = camera.m_90583_();
        Vec3 center;
        Vec3 renderDirection;
        if (firstPersonEffect) {
            // Re-expand the view-local offset with this frame's camera.
            center = cameraPos.m_82549_(fromCameraSpace(cameraRelativeCenter, camera));
            renderDirection = fromCameraSpace(cameraRelativeDirection, camera).m_82541_();
        } else {
            // World effects interpolate by partialTick between the f_107209_ and f_107212_
            // position fields.
            center = new Vec3(
                    Mth.m_14139_(partialTick, f_107209_, f_107212_),
                    Mth.m_14139_(partialTick, f_107210_, f_107213_),
                    Mth.m_14139_(partialTick, f_107211_, f_107214_));
            renderDirection = direction;
        }
        Vec3 toCamera = cameraPos.m_82546_(center);
        // The side axis lies across both the beam and the line to the camera, so the quad faces
        // the viewer; when the beam points along that line the result collapses, so world up and
        // then the x axis are tried in turn.
        Vec3 side = renderDirection.m_82537_(toCamera);
        if (side.m_82556_() < 1.0E-6) {
            side = renderDirection.m_82537_(new Vec3(0.0, 1.0, 0.0));
        }
        if (side.m_82556_() < 1.0E-6) {
            side = new Vec3(1.0, 0.0, 0.0);
        }
        side = side.m_82541_();

        // Fade includes partialTick so it dims between ticks: with f_107225_ 3, f_107224_ 1 and
        // partialTick 0.5 it is 1 − 1.5 / 3 = 0.5.
        float fade = Mth.m_14036_(1.0F - ((float) f_107224_ + partialTick) / (float) f_107225_, 0.0F, 1.0F);
        // The flash draws an outer reddish quad from just behind center to beamLength ahead, then
        // a narrower pale core over 72% of that length; both widths shrink with fade, so the outer
        // half width is 0.15 at fade 1 and 0.035 at fade 0.
        if (style == Style.MUZZLE_FLASH) {
            drawBeam(vertexConsumer, cameraPos,
                    center.m_82546_(renderDirection.m_82490_(0.04)),
                    center.m_82549_(renderDirection.m_82490_(beamLength)),
                    side, 0.115F * fade + 0.035F, 1.0F, 0.30F, 0.025F, 0.62F * fade);
            drawBeam(vertexConsumer, cameraPos, center,
                    center.m_82549_(renderDirection.m_82490_(beamLength * 0.72F)),
                    side, 0.050F * fade + 0.018F, 1.0F, 0.94F, 0.66F, fade);
            return;
        }

        // Tracers keep fixed widths and share one start and end for both layers, so only their
        // alpha fades.
        Vec3 start = center.m_82546_(renderDirection.m_82490_(0.035));
        Vec3 finish = center.m_82549_(renderDirection.m_82490_(beamLength));
        drawBeam(vertexConsumer, cameraPos, start, finish,
                side, 0.052F, 1.0F, 0.26F, 0.018F, 0.58F * fade);
        drawBeam(vertexConsumer, cameraPos, start, finish,
                side, 0.020F, 1.0F, 0.96F, 0.70F, fade);
    }

    /**
     * Expresses a vector in camera axes: right is the negated left vector, back the negated look
     * vector, and each component is m_82526_ of the vector with that axis.
     */
    private static Vec3 toCameraSpace(Vec3 vector, Camera camera) {
        Vector3f left = camera.m_252775_();
        Vector3f up = camera.m_253028_();
        Vector3f look = camera.m_253058_();
        Vec3 rightAxis = new Vec3(-left.x(), -left.y(), -left.z());
        Vec3 upAxis = new Vec3(up.x(), up.y(), up.z());
        Vec3 backAxis = new Vec3(-look.x(), -look.y(), -look.z());
        return new Vec3(vector.m_82526_(rightAxis), vector.m_82526_(upAxis), vector.m_82526_(backAxis));
    }

    /**
     * Rebuilds a world vector by scaling the same three axes by the stored components and summing
     * them, reversing toCameraSpace.
     */
    private static Vec3 fromCameraSpace(Vec3 vector, Camera camera) {
        Vector3f left = camera.m_252775_();
        Vector3f up = camera.m_253028_();
        Vector3f look = camera.m_253058_();
        return new Vec3(-left.x(), -left.y(), -left.z()).m_82490_(vector.f_82479_)
                .m_82549_(new Vec3(up.x(), up.y(), up.z()).m_82490_(vector.f_82480_))
                .m_82549_(new Vec3(-look.x(), -look.y(), -look.z()).m_82490_(vector.f_82481_));
    }

    /**
     * Emits one quad whose four corners sit at ±side·halfWidth around each end, made relative to
     * the camera position; the corners pair the sprite's two u and two v bounds so the texture
     * spans the whole quad.
     */
    private void drawBeam(VertexConsumer vc, Vec3 cameraPos, Vec3 start, Vec3 finish,
                          Vec3 side, float halfWidth, float r, float g, float b, float a) {
        Vec3 width = side.m_82490_(halfWidth);
        Vec3 startLeft = start.m_82549_(width).m_82546_(cameraPos);
        Vec3 finishLeft = finish.m_82549_(width).m_82546_(cameraPos);
        Vec3 finishRight = finish.m_82546_(width).m_82546_(cameraPos);
        Vec3 startRight = start.m_82546_(width).m_82546_(cameraPos);
        // Matches the packed value m_6355_ returns and is applied to every corner.
        int light = 0x00F000F0;

        vc.m_5483_((float) startLeft.f_82479_, (float) startLeft.f_82480_, (float) startLeft.f_82481_)
                .m_7421_(this.m_5970_(), this.m_5951_())
                .m_85950_(r, g, b, a).m_85969_(light).m_5752_();
        vc.m_5483_((float) finishLeft.f_82479_, (float) finishLeft.f_82480_, (float) finishLeft.f_82481_)
                .m_7421_(this.m_5952_(), this.m_5951_())
                .m_85950_(r, g, b, a).m_85969_(light).m_5752_();
        vc.m_5483_((float) finishRight.f_82479_, (float) finishRight.f_82480_, (float) finishRight.f_82481_)
                .m_7421_(this.m_5952_(), this.m_5950_())
                .m_85950_(r, g, b, a).m_85969_(light).m_5752_();
        vc.m_5483_((float) startRight.f_82479_, (float) startRight.f_82480_, (float) startRight.f_82481_)
                .m_7421_(this.m_5970_(), this.m_5950_())
                .m_85950_(r, g, b, a).m_85969_(light).m_5752_();
    }

    /**
     * Returning false means culling never skips this particle, whose beam can extend far from its
     * own position.
     */
    @Override
    public boolean shouldCull() {
        return false;
    }

    @Override
    public int m_6355_(float partialTick) {
        return 0x00F000F0;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }
}
