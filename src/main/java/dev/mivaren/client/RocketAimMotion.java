package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.mechanic.RocketAim;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Aim helpers shared by the rocket carry renderers. */
public final class RocketAimMotion {
    /** Critically damped spring on the reciprocal of the aim distance, advanced once per tick. */
    public static final class Depth {
        /**
         * DT is one 20 Hz tick; exp(-24 * 0.05) is about 0.30 decay per tick.
         */
        private static final double RATE = 24.0, DT = 0.05;

        /**
         * All values hold inverse distance, so far targets are compressed and the spring moves
         * evenly in angular terms.
         */
        private double previous, previousSpeed, value, speed, goal;
        private boolean initialized;

        public boolean initialized() {
            return initialized;
        }

        public void reset(double distance) {
            goal = value = previous = inverse(distance);
            speed = previousSpeed = 0.0;
            initialized = true;
        }

        public void tick(double distance) {
            if (!initialized) {
                reset(distance);
                return;
            }
            previous = value;
            previousSpeed = speed;
            goal = inverse(distance);
            double error = previous - goal;
            double acceleration = previousSpeed + RATE * error;
            double decay = Math.exp(-RATE * DT);
            // Closed-form solution of the critically damped spring over one tick, so the result
            // stays stable for any RATE.
            value = goal + (error + acceleration * DT) * decay;
            speed = (previousSpeed - RATE * acceleration * DT) * decay;
        }

        public double sample(float partialTick) {
            // Before the first tick, falls back to 128 blocks, close to the 132 maximum.
            if (!initialized) return 128.0;
            double t = Mth.m_14036_(partialTick, 0.0F, 1.0F) * DT;
            double error = previous - goal;
            double acceleration = previousSpeed + RATE * error;
            double current = goal + (error + acceleration * t) * Math.exp(-RATE * t);
            // The lower bound 1/132 keeps the result within 132 blocks even if the spring
            // overshoots past the goal.
            return 1.0 / MathCompat.clamp(current, 1.0 / 132.0, 2.0);
        }

        private static double inverse(double distance) {
            // Distances are clamped to 0.5 to 132, so values stay within 1/132 to 2 and zero or
            // infinite distance never divides.
            return 1.0 / MathCompat.clamp(distance, 0.5, 132.0);
        }
    }

    /** Rotates the carry frame about its saddle point toward the aim solution, weighted by readiness. */
    public static RocketCarryMotion.Frame pose(RocketCarryMotion.Frame ride, Vec3 feet, Vec3 eye,
            float yaw, float pitch, float bodyPitch, boolean crouching, double bodyScale,
            double depth, boolean first) {
        return pose(ride, feet, eye, yaw, pitch, bodyPitch, crouching, bodyScale, depth, first, null);
    }

    /**
     * @param depth  distance along the view at which the aim target lies when no cursor is given
     * @param first  whether the pose is for the first-person view
     * @param cursor explicit aim target, or {@code null} to aim along the view
     */
    public static RocketCarryMotion.Frame pose(RocketCarryMotion.Frame ride, Vec3 feet,
            Vec3 eye, float yaw, float pitch, float bodyPitch, boolean crouching, double bodyScale,
            double depth, boolean first, Vec3 cursor) {
        // With no readiness there is nothing to blend, so the frame is returned unchanged.
        if (ride.ready() <= 0.0F) return ride;
        Vec3 point = cursor != null ? cursor
                : eye.m_82549_(Vec3.m_82498_(pitch, yaw).m_82490_(depth));
        Vec3 anchor = RocketAim.anchor(feet, yaw, crouching, bodyScale);
        RocketAim.Solution aim = RocketAim.solve(anchor, point, bodyScale, yaw);
        // The first-person view drops the body pitch and measures the aim pitch relative to the
        // view pitch, because the camera already carries that rotation.
        var desired = new Quaternionf()
                .rotationX(first ? 0.0F : -bodyPitch * 0.017453292F)
                .rotateY(-ride.twist())
                .rotateY(Mth.m_14177_(aim.yaw() - yaw) * 0.017453292F)
                .rotateX((aim.pitch() - (first ? pitch : 0.0F)) * 0.017453292F);
        // Keep the saddle point in place while the frame turns.
        Vec3 base = ride.point(RocketCarryMotion.SADDLE);
        // Blend from the carry rotation toward the aim rotation by the readiness weight.
        var rotation = new Quaternionf(ride.rotation()).slerp(desired, ride.ready());
        // Subtracting the rotated saddle offset from its former world position keeps the saddle
        // fixed under the new rotation.
        return new RocketCarryMotion.Frame(base.m_82546_(RocketCarryMotion.rotate(
                rotation, RocketCarryMotion.SADDLE)), rotation, ride.rightWeight(),
                ride.leftWeight(), ride.ready(), ride.twist(), ride.progress());
    }

    private RocketAimMotion() {
    }
}
