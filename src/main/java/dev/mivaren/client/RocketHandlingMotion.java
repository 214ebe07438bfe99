/*
 * Pure math for rocket-handling animation, with times measured in ticks. Eased pulses turn draw
 * progress and an optional reload timeline into small body pitch, yaw and roll offsets. compensate
 * counter-rotates a carry frame so the held rocket ends up where it would be without those body
 * offsets. handOpen gives each hand's grip openness. AimBlend is a ticked critically damped spring
 * whose between-tick values are recomputed in closed form.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;

import org.joml.Quaternionf;

public final class RocketHandlingMotion {
    /**
     * Product of a rise over start..peak and the complement of a rise over peak..end.
     */
    public static float pulse(float t, float start, float peak, float end) {
        return RocketCarryMotion.ease(t, start, peak) * (1 - RocketCarryMotion.ease(t, peak, end));
    }
    /**
     * unit = t/48, clamped, plus a sine bulge of .12. The result counts 48 down to 0, e.g. t = 24
     * gives 48 × (1 − .62) = 18.24.
     */
    public static float stow(float t) {
        float unit = MathCompat.clamp(t / 48, 0, 1);
        float shaped = unit + .12f * (float) Math.sin(Math.PI * unit);
        return 48 * (1 - shaped);
    }

    public record Body(float pitch, float yaw, float roll) {}

    /**
     * Offsets are built in degrees and scaled by active × π/180, so the whole motion fades in over
     * progress 0 to 9. A negative reload means no reload layer.
     */
    public static Body body(float progress, float reload, float age,
                            float walk, float move, float air) {
        float active = RocketCarryMotion.ease(progress, 0, 9);
        float held = RocketCarryMotion.ease(progress, 38, 48);
        float prep = pulse(progress, 1, 8, 22);
        float lift = pulse(progress, 10, 25, 44);
        float breath = (float) Math.sin(age * .085);
        // Walk bob is scaled by movement clamped to 0..1 and reduced by air.
        float step = (float) Math.sin(walk * .62) * MathCompat.clamp(move, 0, 1) * (1 - air);
        float pitch = 2.2f * lift + .22f * breath * held;
        float yaw = -3f * prep + .20f * breath * held;
        float roll = -.65f * lift + .25f * step * held;
        if (reload >= 0) {
            float reach = pulse(reload, 2, 14, 26);
            float present = pulse(reload, 18, 28, 43);
            float seat = pulse(reload, 33, 37, 43);
            pitch += -.8f * reach + 1.6f * present + .45f * seat
                    - .8f * pulse(reload, 0, 1, 5);
            yaw += -6f * reach + 2f * present;
            roll += -.6f * reach + .4f * seat;
        }
        float rad = active * (float) (Math.PI / 180);
        return new Body(pitch * rad, yaw * rad, roll * rad);
    }

    /**
     * expected is the pose without body motion and actual is the pose with it. actual⁻¹·expected
     * undoes the difference, slerped from identity by ready, so a ready of 0 leaves the frame
     * unchanged. It is applied to both origin and rotation.
     */
    public static RocketCarryMotion.Frame compensate(RocketCarryMotion.Frame frame, float basePitch,
                                                     Body motion) {
        Quaternionf expected = new Quaternionf().rotationY(frame.twist()).rotateX(basePitch);
        Quaternionf actual = new Quaternionf().rotationZYX(motion.roll(), frame.twist() + motion.yaw(),
                basePitch + motion.pitch());
        Quaternionf correction = new Quaternionf().slerp(actual.invert().mul(expected), frame.ready());
        return new RocketCarryMotion.Frame(
                RocketCarryMotion.rotate(correction, frame.origin()),
                new Quaternionf(correction).mul(frame.rotation()),
                frame.rightWeight(), frame.leftWeight(), frame.ready(), frame.twist(), frame.progress());
    }

    /**
     * During a reload, the left hand opens over 0 to 5, closes over 12 to 16, reopens over 37 to
     * 40 and closes over 44 to 48. Otherwise, a hand closes as progress passes 5 to 9 (right) or
     * 23 to 33 (left).
     */
    public static float handOpen(float progress, float reload, boolean left) {
        if (left && reload >= 0)
            return RocketCarryMotion.ease(reload, 0, 5)
                    * (1 - RocketCarryMotion.ease(reload, 12, 16))
                    + RocketCarryMotion.ease(reload, 37, 40)
                    * (1 - RocketCarryMotion.ease(reload, 44, 48));
        return 1 - RocketCarryMotion.ease(progress, left ? 23 : 5, left ? 33 : 9);
    }

    /**
     * Each tick is .05 of time, and rate is 24 when aiming in and 30 when aiming out.
     */
    public static final class AimBlend {
        private double value;
        private double speed;
        private double previous;
        private double previousSpeed;
        private double goal;
        private double rate = 24;

        public void reset() {
            goal = 0; previous = 0; previousSpeed = 0; value = 0; speed = 0;
        }
        /**
         * Closed-form critically damped step from the stored previous state, i.e. x = g + (x₀ − g
         * + (v₀ + ω(x₀ − g))·t)·e^(−ωt). Near-rest values snap exactly onto the goal.
         */
        public void tick(boolean aim) {
            previous = value;
            previousSpeed = speed;
            goal = aim ? 1 : 0;
            rate = aim ? 24 : 30;
            double offset = previous - goal;
            double force = previousSpeed + rate * offset;
            double decay = Math.exp(-rate * .05);
            value = goal + (offset + force * .05) * decay;
            speed = (previousSpeed - rate * force * .05) * decay;
            if (Math.abs(value - goal) < 1.0e-5 && Math.abs(speed) < 2.0e-4) {
                value = goal;
                speed = 0;
            }
        }
        /**
         * Re-evaluates the same formula at partial × .05 from the previous state; a partial of 1
         * or more returns the ticked value.
         */
        public float sample(float partial) {
            if (partial >= 1) return (float) MathCompat.clamp(value, 0, 1);
            double t = MathCompat.clamp(partial, 0, 1) * .05;
            double offset = previous - goal;
            double force = previousSpeed + rate * offset;
            return (float) MathCompat.clamp(goal + (offset + force * t) * Math.exp(-rate * t), 0, 1);
        }
    }
    private RocketHandlingMotion() {}
}
