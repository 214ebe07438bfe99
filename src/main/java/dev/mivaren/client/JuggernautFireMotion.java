/*
 * Turns firing inputs into posture offsets, weapon kick and camera recoil. sample gates everything
 * on deployment above 0.94. It then mixes rotor, ignition, recoil and carrier inputs into a Frame
 * holding a carry-style posture to add, a scale for carry sway, and kick and side values.
 * Frame.weapon applies kick along the gun's own barrel and side across it. Envelope keeps per-tick
 * state: shots queues impulses, tick smooths a firing target and integrates a damped spring, and
 * its accessors interpolate between the last two ticks by partialTick.
 */
package dev.mivaren.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class JuggernautFireMotion {

    /**
     * The neutral frame has no posture offsets and carryScale 1, so carry sway is left at full
     * strength.
     */
    static final Frame STILL = new Frame(
            JuggernautCarryMotion.STILL,
            1f,
            0f,
            0f,
            0f,
            0f);

    private JuggernautFireMotion() {
    }

    static Frame sample(
            float animationTicks,
            float deployment,
            float rotorPhase,
            float rotorSpeed,
            float ignition,
            float recoil,
            float aimSettle,
            float carrierDraw) {
        // Only the last 6 percent of deployment enables firing motion.
        float ready = JuggernautDeploymentPose.phase(
                deployment,
                0.94f,
                1f);
        if (ready == 0f)
            return STILL;

        float rotor = ready
                * JuggernautDeploymentPose.phase(
                        rotorPhase,
                        0.04f,
                        0.85f);
        float speed = ready
                * Mth.m_14036_(
                        rotorSpeed,
                        0f,
                        1f);
        // carrierDraw is clamped to [0, 2], so it can double every effect. A full aimSettle trims
        // them by 20 percent.
        float carrierInfluence = ready
                * Mth.m_14036_(
                        carrierDraw,
                        0f,
                        2f)
                * (1f - aimSettle * 0.20f);
        // Negative ignition or recoil is treated as zero.
        float firingSpeed = Math.max(0f, ignition)
                * carrierInfluence;
        float recoilAmount = Math.max(0f, recoil)
                * carrierInfluence;
        float barrelVibration = speed
                * carrierInfluence;

        // The posture uses the carry Frame layout so it can be added to carry sway. Pitch leans
        // with rotor and speed and back with firing, and weapon Y/Z pull in with the rotor.
        JuggernautCarryMotion.Frame body =
                new JuggernautCarryMotion.Frame(
                        0.032f * rotor
                                + 0.014f * speed
                                - 0.026f * firingSpeed,
                        -0.012f * rotor
                                - 0.004f * speed,
                        0f,
                        -0.22f * rotor,
                        -0.16f * rotor,
                        0f);

        // shake uses frequency 2.4 while the kick wobbles use 3.15, so the two do not line up.
        float shake = Mth.m_14031_(
                animationTicks * 2.4f)
                * 0.018f
                * barrelVibration;
        // The sine term can go negative, so kick is floored at 0 when the Frame is built.
        float kick = 0.16f * speed
                * carrierInfluence
                + 0.55f * recoilAmount
                + 0.35f * firingSpeed
                + Mth.m_14031_(animationTicks * 3.15f)
                        * 0.025f
                        * barrelVibration;
        float viewRecoil = 0.04f * speed
                * carrierInfluence
                + 0.09f * recoilAmount
                + 0.065f * firingSpeed
                + Mth.m_14031_(animationTicks * 3.15f)
                        * 0.003f
                        * barrelVibration;
        // Reduces carry sway while the weapon spins up, down to 0.5 at full rotor and speed.
        float handlingDraw = 1f
                - 0.20f * rotor
                - 0.30f * speed;
        return new Frame(
                body,
                handlingDraw,
                Math.max(0f, kick),
                shake,
                Math.max(0f, viewRecoil),
                Mth.m_14031_(animationTicks * 2.4f)
                        * 0.0015f
                        * barrelVibration);
    }

    record Frame(
            JuggernautCarryMotion.Frame posture,
            float carryScale,
            float kick,
            float side,
            float viewKick,
            float viewSide) {

        void weapon(ModelPart gun) {
            // Rotates local +Y and +X by the gun's current rotation. Kick therefore pushes back
            // along the barrel and side moves across it whatever the aim. Because only position
            // changes, this must follow the final rotation.
            Quaternionf rotation = new Quaternionf()
                    .rotationZYX(
                            gun.f_104205_,
                            gun.f_104204_,
                            gun.f_104203_);
            Vector3f barrel = rotation.transform(
                    new Vector3f(0f, 1f, 0f));
            Vector3f horizontal = rotation.transform(
                    new Vector3f(1f, 0f, 0f));
            gun.f_104200_ += -barrel.x * kick
                    + horizontal.x * side;
            gun.f_104201_ += -barrel.y * kick
                    + horizontal.y * side;
            gun.f_104202_ += -barrel.z * kick
                    + horizontal.z * side;
        }
    }

    static final class Envelope {

        private float fast;
        private float pressure;
        private float previousFast;
        private float previousPressure;
        private float kick;
        private float previousKick;
        private float velocity;
        private float pending;

        /**
         * Each shot adds 0.38, at most three shots count per call, and the queue caps at 0.70. For
         * example, two shots give 0.70 rather than 0.76.
         */
        void shots(int count) {
            pending = Math.min(
                    0.70f,
                    pending
                            + Math.min(3, Math.max(0, count))
                                    * 0.38f);
        }

        void tick(
                boolean active,
                boolean firing) {
            // Previous values are saved before updating so the accessors can interpolate between
            // the last two ticks.
            previousFast = fast;
            previousPressure = pressure;
            previousKick = kick;

            float target = active && firing
                    ? 1f
                    : 0f;
            // fast moves 35 percent toward the target each tick, and pressure moves 25 percent
            // toward fast, so pressure lags behind fast.
            fast = Mth.m_14179_(0.35f, fast, target);
            pressure = Mth.m_14179_(
                    0.25f,
                    pressure,
                    fast);

            // Queued shots become spring velocity only while active; inactive ticks drop them.
            if (active)
                velocity += pending;
            pending = 0f;

            // Damped spring integrated in four substeps.
            for (int i = 0; i < 4; i++) {
                // Four substeps of dt 0.25 use stiffness 0.45 and damping 1.45, updating velocity
                // before kick. From rest with a 0.38 impulse, the first substep gives velocity
                // 0.242 and kick 0.061.
                velocity += (-0.45f * kick
                        - 1.45f * velocity) * 0.25f;
                kick += velocity * 0.25f;
            }
        }

        /**
         * Clears spring state only, leaving fast and pressure smoothing untouched. Zeroing
         * previousKick stops interpolation from a stale value.
         */
        void resetShots() {
            previousKick = 0f;
            kick = 0f;
            velocity = 0f;
            pending = 0f;
        }

        float pressure(float partialTick) {
            return Mth.m_14179_(
                    partialTick,
                    previousPressure,
                    pressure);
        }

        /**
         * The positive gap between fast and the lagging pressure. It is large when firing starts
         * and near zero once firing is steady.
         */
        float onset(float partialTick) {
            return Math.max(
                    0f,
                    Mth.m_14179_(
                            partialTick,
                            previousFast,
                            fast)
                            - pressure(partialTick));
        }

        float kick(float partialTick) {
            return Mth.m_14179_(
                    partialTick,
                    previousKick,
                    kick);
        }
    }
}
