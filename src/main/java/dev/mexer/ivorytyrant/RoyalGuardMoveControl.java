/*
 * Move control for the guard. On each tick it scales the movement speed by how well the body faces
 * the wanted point, and damps horizontal sliding when the guard is badly turned while on the
 * ground. Each turn step is capped at 14 degrees. stop is a hard halt used by the locomotion code.
 */
package dev.mexer.ivorytyrant;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.phys.Vec3;

/** Slows the guard while it faces away from its move target and caps its turn rate. */
final class RoyalGuardMoveControl extends MoveControl {
    RoyalGuardMoveControl(final RoyalGuardEntity guard) { super(guard); }

    void stop() {
        // Sets WAIT with zero speed, clears the mob's speed and movement inputs, and zeroes
        // horizontal velocity while keeping vertical velocity, so a falling guard keeps falling.
        this.f_24981_ = MoveControl.Operation.WAIT;
        this.f_24978_ = 0.0D;
        this.f_24974_.m_7910_(0.0F);
        this.f_24974_.m_21564_(0.0F);
        this.f_24974_.m_21570_(0.0F);
        final Vec3 v = this.f_24974_.m_20184_();
        this.f_24974_.m_20334_(0.0D, v.f_82480_, 0.0D);
    }

    @Override
    public void m_8126_() {
        // The mode and offset are captured before the base tick runs, because that tick can change
        // the operation and move the guard.
        final boolean move = this.f_24981_ == MoveControl.Operation.MOVE_TO;
        final double dx = this.f_24975_ - this.f_24974_.m_20185_();
        final double dz = this.f_24977_ - this.f_24974_.m_20189_();
        super.m_8126_();
        if (!move || (dx * dx + dz * dz) < 1.0E-6D) return;
        // Converts the heading toward the target from radians to degrees in the same yaw
        // convention as the entity.
        final float targetYaw = (float) (-Mth.m_14136_(dx, dz) * 57.2957763671875D);
        final float yawError = Math.abs(Mth.m_14177_(targetYaw - this.f_24974_.m_146908_()));
        // Speed is unchanged up to 30 degrees of error and drops to zero at 75. At 52.5 degrees
        // the speed is halved.
        final float alignment = Mth.m_14036_((75.0F - yawError) / 45.0F, 0.0F, 1.0F);
        this.f_24974_.m_7910_(this.f_24974_.m_6113_() * alignment);
        // Below 0.25 alignment (more than 63.75 degrees off), grounded horizontal velocity is
        // quartered each tick, so the guard turns in place instead of drifting.
        if (alignment < 0.25F && this.f_24974_.m_20096_()) {
            final Vec3 v = this.f_24974_.m_20184_();
            this.f_24974_.m_20256_(v.m_82542_(0.25D, 1.0D, 0.25D));
        }
    }

    @Override
    protected float m_24991_(final float source, final float target, final float max) {
        return super.m_24991_(source, target, Math.min(max, 14.0F));
    }
}
