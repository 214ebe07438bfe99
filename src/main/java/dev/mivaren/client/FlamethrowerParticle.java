/*
 * Short-lived flame particle for the flamethrower. The constructor adds a small random sideways
 * spread to the given velocity. Each tick casts a ray along one velocity step, removes the
 * particle on any block or fluid hit, and otherwise moves it and recolours it from the age counter
 * f_107224_. Rendering draws a camera-facing quad turned to point along the motion and sized from
 * the same age plus the partial tick. The owner field, set from outside, lets the first frames be
 * pulled toward that entity's nozzle so the stream seems to leave the weapon.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.mechanic.FlamethrowerMotion;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FlamethrowerParticle extends TextureSheetParticle {
    /**
     * Entity id looked up at render time for the nozzle pull; the default of -1 makes that lookup
     * and the pull depend on no owner being assigned.
     */
    int owner = -1;

    /**
     * Per-particle width multiplier between 0.8 and 1.2, drawn once so the size stays steady over
     * the particle's life.
     */
    private final float variation = 0.8f + this.f_107223_.m_188501_() * 0.4f;
    /**
     * Random roll in radians between -0.375 and 0.375, added to the motion-aligned rotation so
     * neighbouring flames don't line up exactly.
     */
    private final float tilt = (this.f_107223_.m_188501_() - 0.5f) * 0.75f;

    public FlamethrowerParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
        super(level, x, y, z);
        this.f_107215_ = vx;
        this.f_107216_ = vy;
        this.f_107217_ = vz;
        this.f_107225_ = 8;

        // Small random sideways spread perpendicular to the flight direction
        Vec3 forward = new Vec3(vx, vy, vz).m_82541_();
        // The up axis is crossed with the forward direction unless the flight is nearly vertical
        // (|y| of at least 0.9). In that case the X axis is used instead, so the cross product
        // never collapses toward zero length.
        Vec3 side = forward.m_82537_(Math.abs(forward.f_82480_) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0)).m_82541_();
        // Two perpendicular jitters, each up to ±0.05, are added along side and along forward ×
        // side. The spread therefore tilts the velocity without changing much of its forward
        // component.
        Vec3 offset = side.m_82490_((this.f_107223_.m_188500_() - 0.5) * 0.1)
                .m_82549_(forward.m_82537_(side).m_82490_((this.f_107223_.m_188500_() - 0.5) * 0.1));
        this.f_107215_ += offset.f_82479_;
        this.f_107216_ += offset.f_82480_;
        this.f_107217_ += offset.f_82481_;

        this.f_107663_ = 0.14f;
        this.f_107219_ = false;
        this.f_107230_ = 0.88f;
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        // Post-increment compares the old age, so the update below runs with ages 1 through 8 and
        // the particle is removed on the tick that starts at age 8.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }

        Vec3 from = new Vec3(this.f_107212_, this.f_107213_, this.f_107214_);
        Vec3 to = from.m_82520_(this.f_107215_, this.f_107216_, this.f_107217_);
        // Ray from the current position to the next one; ClipContext.Fluid.ANY means fluids stop
        // the flame as well as solid collision shapes.
        BlockHitResult hit = this.f_107208_.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, (Entity) null));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            // On a hit, one time in four spawns a ParticleTypes.f_123762_ particle at the hit
            // point drifting up at 0.025 before this particle is removed.
            if (this.f_107223_.m_188503_(4) == 0)
                this.f_107208_.m_7106_(ParticleTypes.f_123762_, hit.m_82450_().f_82479_, hit.m_82450_().f_82480_, hit.m_82450_().f_82481_, 0.0, 0.025, 0.0);
            this.m_107274_();
            return;
        }

        this.m_107264_(to.f_82479_, to.f_82480_, to.f_82481_);
        this.f_107663_ = 0.14f + this.f_107224_ * 0.048f;
        this.f_107227_ = 1.0f;
        // Green and blue drop faster than red, warming the colour with age: at age 8 green is 0.88
        // and blue 0.76.
        this.f_107228_ = 1.0f - this.f_107224_ * 0.015f;
        this.f_107229_ = 1.0f - this.f_107224_ * 0.03f;
        // Alpha holds at 0.9 until the last ticks, then fades over three steps: age 6 gives 0.9,
        // age 7 gives 0.6 and age 8 gives 0.3.
        this.f_107230_ = 0.9f * Math.min(1.0f, (this.f_107225_ + 1 - this.f_107224_) / 3.0f);
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float delta) {
        // Velocity is rotated by the inverse camera rotation into camera space. Its on-screen
        // direction then comes from local x and y alone.
        Vector3f local = new Vector3f((float) this.f_107215_, (float) this.f_107216_, (float) this.f_107217_)
                .rotate(new Quaternionf(camera.m_253121_()).conjugate());
        // Subtracting π/2 turns the quad so its long local Y axis, not X, lies along the projected
        // motion.
        float angle = (float) Math.atan2(local.y, local.x) - 1.5707964f;
        Quaternionf rotation = new Quaternionf(camera.m_253121_()).rotateZ(angle + this.tilt);

        Vec3 cameraPos = camera.m_90583_();
        // Positions are interpolated between the previous and current tick and made
        // camera-relative, which is what vertex() expects.
        float x = (float) (Mth.m_14139_(delta, this.f_107209_, this.f_107212_) - cameraPos.f_82479_);
        float y = (float) (Mth.m_14139_(delta, this.f_107210_, this.f_107213_) - cameraPos.f_82480_);
        float z = (float) (Mth.m_14139_(delta, this.f_107211_, this.f_107214_) - cameraPos.f_82481_);

        // Young particles are pulled towards the visual nozzle position
        if (this.f_107224_ < 3 && this.f_107208_.m_6815_(this.owner) instanceof LivingEntity living) {
            // The offset is scaled by one minus FlamethrowerMotion.smooth of (age + delta) / 3,
            // whose argument reaches 1 at age 3, when this branch stops applying.
            Vec3 nozzle = FlamethrowerClient.visualNozzleOffset(living, delta)
                    .m_82490_(1.0f - FlamethrowerMotion.smooth((this.f_107224_ + delta) / 3.0f));
            x += nozzle.f_82479_;
            y += nozzle.f_82480_;
            z += nozzle.f_82481_;
        }

        // Width grows with age, including the partial tick: at age 0 it is 0.12 × variation, and
        // at age 4 it is 0.32 × variation.
        float width = (0.12f + (this.f_107224_ + delta) * 0.05f) * this.variation;
        // Corners span ±width across and ±1.2 × width along the motion, giving a slightly
        // elongated flame.
        vertex(buffer, rotation, x, y, z, 1.0f, -1.2f, width, this.m_5952_(), this.m_5950_());
        vertex(buffer, rotation, x, y, z, 1.0f, 1.2f, width, this.m_5952_(), this.m_5951_());
        vertex(buffer, rotation, x, y, z, -1.0f, 1.2f, width, this.m_5970_(), this.m_5951_());
        vertex(buffer, rotation, x, y, z, -1.0f, -1.2f, width, this.m_5970_(), this.m_5950_());
    }

    private void vertex(VertexConsumer buffer, Quaternionf rotation, float x, float y, float z, float localX, float localY, float width, float u, float v) {
        // Corner offsets are rotated before the camera-relative position is added, so the quad
        // faces the camera regardless of where it sits.
        Vector3f pos = new Vector3f(localX * width, localY * width, 0.0f).rotate(rotation).add(x, y, z);
        // Uses the same constant light value that m_6355_ returns.
        buffer.m_5483_(pos.x, pos.y, pos.z).m_7421_(u, v).m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(15728880).m_5752_();
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    protected int m_6355_(float delta) {
        return 15728880;
    }
}
