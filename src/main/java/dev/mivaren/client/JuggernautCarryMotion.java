/*
 * Computes small procedural sway offsets for a carried weapon and the wearer's body. frame gathers
 * a per-entity clock, walk values and a ground factor from the entity and ClientJuggernautState,
 * then passes them to sample. sample blends an idle settle wave with a stride-locked walk wave,
 * gated by how far deployment has progressed. The resulting Frame is purely additive: callers can
 * scale and add frames, apply them to model parts with body and weapon, or derive camera offsets
 * from the view methods.
 */
package dev.mivaren.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

final class JuggernautCarryMotion {

    /**
     * Zero offsets, returned whenever deployment is below the ready window, so applying it changes
     * nothing.
     */
    static final Frame STILL = new Frame(0f, 0f, 0f, 0f, 0f, 0f);

    private JuggernautCarryMotion() {
    }

    static Frame frame(
            LivingEntity entity,
            float partialTick,
            float deployment,
            float stabilization) {
        // The entity id modulo 47, times 1.7, offsets the idle clock per entity so nearby wearers
        // do not sway in step. For example, id 100 gives 6 × 1.7 = 10.2 ticks. floorMod keeps the
        // offset non-negative even for negative ids.
        return sample(
                entity.f_19797_ + partialTick + Math.floorMod(entity.m_19879_(), 47) * 1.7f,
                entity.f_267362_.m_267590_(partialTick),
                entity.f_267362_.m_267711_(partialTick),
                ClientJuggernautState.carryGround(
                        entity.m_19879_(),
                        partialTick),
                deployment,
                stabilization);
    }

    static Frame sample(
            float animationTicks,
            float walkPosition,
            float walkSpeed,
            float grounded,
            float deployment,
            float stabilization) {
        // ready eases from 0 at deployment 0.82 to 1 at full deployment, so sway only fades in
        // near the end of deployment.
        float ready = JuggernautDeploymentPose.phase(
                deployment,
                0.82f,
                1f);
        if (ready == 0f)
            return STILL;

        // walk reaches 1 at walkSpeed 0.42 and is zero when grounded is 0. For example, speed 0.21
        // while grounded gives 0.5.
        float walk = Mth.m_14036_(
                walkSpeed / 0.42f,
                0f,
                1f)
                * Mth.m_14036_(
                        grounded,
                        0f,
                        1f);
        // Full stabilization cuts the walk amplitude to 35 percent rather than removing it.
        float stability = 1f - Mth.m_14036_(
                stabilization,
                0f,
                1f)
                * 0.65f;
        float stride = walkPosition * 0.6662f;
        // The idle settle wave shrinks as walking takes over, down to 35 percent at full walk.
        float settle = Mth.m_14031_(
                animationTicks * 0.065f)
                * (1f - walk * 0.65f);
        float active = walk * stability;

        // Each channel sums the idle wave and a stride wave. Pitch and weapon Y/Z use twice the
        // stride frequency, giving two bobs per stride cycle. Roll and weapon X sway once per
        // cycle, with a 0.32 phase lag on the weapon.
        float bodyPitch = ready * (settle * 0.0035f
                + active * 0.0100f * Mth.m_14089_(stride * 2f));
        float bodyRoll = ready * (settle * 0.0020f
                + active * 0.0180f * Mth.m_14031_(stride));
        float weaponX = ready * (settle * 0.0350f
                + active * 0.3200f * Mth.m_14031_(stride - 0.32f));
        float weaponY = ready * (settle * 0.1100f
                + active * 0.2600f * Mth.m_14089_(stride * 2f - 0.40f));
        float weaponZ = ready * (settle * 0.0350f
                + active * 0.1300f * Mth.m_14031_(stride * 2f - 0.40f));
        float weaponRoll = ready * (settle * 0.0020f
                - active * 0.0120f * Mth.m_14031_(stride - 0.32f));

        return new Frame(
                bodyPitch,
                bodyRoll,
                weaponX,
                weaponY,
                weaponZ,
                weaponRoll);
    }

    record Frame(
            float bodyPitch,
            float bodyRoll,
            float weaponX,
            float weaponY,
            float weaponZ,
            float weaponRoll) {

        Frame scale(float amount) {
            return new Frame(
                    bodyPitch * amount,
                    bodyRoll * amount,
                    weaponX * amount,
                    weaponY * amount,
                    weaponZ * amount,
                    weaponRoll * amount);
        }

        Frame add(Frame other) {
            return new Frame(
                    bodyPitch + other.bodyPitch,
                    bodyRoll + other.bodyRoll,
                    weaponX + other.weaponX,
                    weaponY + other.weaponY,
                    weaponZ + other.weaponZ,
                    weaponRoll + other.weaponRoll);
        }

        /**
         * Adds to the part's current values rather than assigning them, so it must run after the
         * base pose is set.
         */
        void body(
                ModelPart body) {
            body.f_104203_ += bodyPitch;
            body.f_104205_ += bodyRoll;
        }

        void weapon(
                ModelPart gun) {
            gun.f_104200_ += weaponX;
            gun.f_104201_ += weaponY;
            gun.f_104202_ += weaponZ;
            gun.f_104205_ += weaponRoll;
        }

        /**
         * The view offsets reuse the same frame at reduced scale, so camera sway stays matched to
         * model sway. viewY negates both weaponY and bodyPitch.
         */
        float viewX() {
            return weaponX * 0.045f
                    + bodyRoll * 0.30f;
        }

        float viewY() {
            return -weaponY * 0.045f
                    - bodyPitch * 0.20f;
        }

        float viewZ() {
            return weaponZ * 0.045f;
        }

        float viewRoll() {
            return weaponRoll * 0.50f;
        }
    }
}
