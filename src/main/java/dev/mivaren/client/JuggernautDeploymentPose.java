/*
 * Lays out weapon deployment as overlapping eased windows over a progress value from 0 to 1, and
 * poses the gun model from them. Every window goes through phase, so each helper returns 0 before
 * its start, 1 after its end, and a smootherstep curve in between. weapon assigns the gun's
 * position and rotation outright from progress, head pitch and walk position. aim then reads that
 * rotation and the torso's rotation and scale fields, and from progress 0.70 blends the barrel
 * toward the look direction, so it runs after weapon.
 */
package dev.mivaren.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class JuggernautDeploymentPose {

    /**
     * Progress at which the left hand reaches its handle; followHandle with left true ends here.
     */
    static final float SUPPORT_CONTACT = 0.56f;
    /**
     * Progress at which the right hand reaches its handle; followHandle with left false ends here.
     */
    static final float TRIGGER_CONTACT = 0.69f;

    private JuggernautDeploymentPose() {
    }

    // Smootherstep easing of progress across [start, end].
    static float phase(
            float progress,
            float start,
            float end) {
        // Assumes end > start; the division maps start to 0 and end to 1 before clamping.
        float position = Mth.m_14036_(
                (progress - start)
                        / (end - start),
                0f,
                1f);

        // The polynomial 6t^5 − 15t^4 + 10t^3 has zero first and second derivatives at both ends,
        // so stages start and stop without jolts. For example, t = 0.25 gives about 0.104 and t =
        // 0.5 gives 0.5.
        return position * position * position
                * (position * (position * 6f - 15f)
                        + 10f);
    }

    static float support(float progress) {
        return phase(progress,
                0.06f,
                SUPPORT_CONTACT);
    }

    static float trigger(float progress) {
        return phase(progress,
                0.22f,
                TRIGGER_CONTACT);
    }

    static float handles(float progress) {
        return phase(progress,
                0.02f,
                0.25f);
    }

    static float followHandle(
            float progress,
            boolean left) {
        // Each hand eases onto its handle over the 0.14 of progress ending at its contact point:
        // 0.42 to 0.56 for the left hand and 0.55 to 0.69 for the right.
        float contact = left
                ? SUPPORT_CONTACT
                : TRIGGER_CONTACT;
        return phase(progress,
                contact - 0.14f,
                contact);
    }

    static float viewDraw(float progress) {
        return phase(progress,
                0.12f,
                0.80f);
    }

    static float viewSeat(float progress) {
        return phase(progress,
                0.58f,
                0.82f);
    }

    static float mountRelease(float progress) {
        return phase(progress,
                0.70f,
                0.78f);
    }

    /**
     * The input is negated, so only negative headPitch counts. Values down to −0.12 give nothing,
     * and the full effect is reached at −1.08.
     */
    static float upwardAim(float headPitch) {
        return phase(-headPitch,
                0.12f,
                1.08f);
    }

    /**
     * Produces a bump that rises over 0.78 to 0.87, peaks at 1 at 0.87, and falls back to 0 by
     * progress 1. The gun sags briefly before settling.
     */
    static float weight(float progress) {
        return phase(progress,
                0.78f,
                0.87f)
                * (1f - phase(progress,
                        0.87f,
                        1f));
    }

    static void weapon(
            ModelPart gun,
            float progress,
            float headPitch,
            float walkPosition) {
        // Three stages overlap: rotate over 0.05 to 0.40, lift over 0.24 to 0.76, and seating into
        // view over 0.54 to 0.82.
        float rotate = phase(progress,
                0.05f,
                0.40f);
        float lift = phase(progress,
                0.24f,
                0.76f);
        float viewSeat = phase(progress,
                0.54f,
                0.82f);
        // Never positive, because Math.min with 0 keeps only negative headPitch. It is scaled in
        // from progress 0.70.
        float muzzleClear = phase(progress,
                0.70f,
                1f)
                * Math.min(0f, headPitch);
        float upwardAim = phase(
                progress,
                0.70f,
                1f)
                * upwardAim(headPitch);

        // Each coordinate blends from its rotate start value to its end value, then adds stage
        // offsets. The sine of lift × π peaks at mid lift, so the 1.15 Y dip is temporary and gone
        // once lift reaches 1.
        gun.m_104227_(
                Mth.m_14179_(rotate, 7.32f, 8f)
                        - lift * 5f
                        - viewSeat * 3.75f
                        + viewSeat * walkPosition * 0.13f
                        + upwardAim * 1.60f,
                Mth.m_14179_(rotate, 13.7f, 10f)
                        + lift * 0.20f
                        + viewSeat * 0.60f
                        - Mth.m_14031_(
                                lift * 3.1415927f) * 1.15f
                        + weight(progress) * 0.90f
                        + viewSeat * Math.abs(walkPosition)
                                * 0.11f
                        + muzzleClear * 3.2f,
                Mth.m_14179_(rotate, 4.34f, 4.50f)
                        - lift * 7.1f
                        - viewSeat * 0.6f
                        + muzzleClear * 2.4f
                        - upwardAim * 2.2f);

        // At lift 1 the gun is pitched −π/2 and yawed −1.02, and roll blends from π/2 down to 0.
        // Head pitch only becomes fully added at progress 1.
        gun.f_104203_ = -lift * 1.5707964f
                + phase(progress, 0.70f, 1f)
                        * headPitch
                - weight(progress) * 0.045f;
        gun.f_104204_ = -lift * 1.02f;
        gun.f_104205_ = Mth.m_14179_(
                lift,
                1.5707964f,
                0f)
                + viewSeat * walkPosition * 0.025f;
    }

    static void aim(
            ModelPart gun,
            ModelPart torso,
            float progress,
            float headYaw,
            float headPitch) {
        float reticleAim = phase(progress,
                0.70f,
                1f);
        // Below progress 0.70 the phase is 0, so the rotation set by weapon is kept unchanged.
        if (reticleAim <= 0f)
            return;

        // Builds a unit look vector from yaw and pitch.
        Vector3f world = new Vector3f(
                -Mth.m_14031_(headYaw)
                        * Mth.m_14089_(headPitch),
                Mth.m_14031_(headPitch),
                -Mth.m_14089_(headYaw)
                        * Mth.m_14089_(headPitch));
        // Bring the look direction into the torso's local space.
        Quaternionf upperBody = new Quaternionf()
                .rotationZYX(
                        torso.f_104205_,
                        torso.f_104204_,
                        torso.f_104203_);
        upperBody.invert().transform(world);
        // Divides by the torso's f_233553_, f_233554_ and f_233555_ values, then normalizes so
        // only a direction is left.
        world.div(
                torso.f_233553_,
                torso.f_233554_,
                torso.f_233555_).normalize();

        Quaternionf current = new Quaternionf()
                .rotationZYX(
                        gun.f_104205_,
                        gun.f_104204_,
                        gun.f_104203_);
        // Treats the gun's local +Y axis, under its current rotation, as the barrel.
        Vector3f barrel = current.transform(
                new Vector3f(0f, 1f, 0f));
        // rotationTo gives the shortest arc from the barrel to the look direction. Premultiplying
        // it onto current yields an orientation whose barrel points along the look.
        Quaternionf aimed = new Quaternionf()
                .rotationTo(barrel, world)
                .mul(current);
        // JOML's slerp writes into current and returns it. At progress 1 the barrel fully tracks
        // the look; in between it blends partway.
        Quaternionf combined = current.slerp(
                aimed,
                reticleAim).normalize();

        // Convert the blended orientation back to Euler angles.
        gun.f_104203_ = (float) Math.atan2(
                2f * (combined.w * combined.x
                        + combined.y * combined.z),
                1f - 2f
                        * (combined.x * combined.x
                                + combined.y * combined.y));
        // Clamping to [−1, 1] keeps asin defined when rounding pushes the term just outside that
        // range.
        gun.f_104204_ = (float) Math.asin(
                Mth.m_14036_(
                        2f * (combined.w * combined.y
                                - combined.z * combined.x),
                        -1f,
                        1f));
        gun.f_104205_ = (float) Math.atan2(
                2f * (combined.w * combined.z
                        + combined.x * combined.y),
                1f - 2f
                        * (combined.y * combined.y
                                + combined.z * combined.z));
    }
}
